#extension GL_OES_EGL_image_external : require
// The video frame, an external OES texture on texture unit 0.
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;

void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}
