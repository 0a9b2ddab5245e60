#extension GL_OES_EGL_image_external : require
// Copies the video frame (external OES texture, unit 0) into the sampling framebuffer.
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES yuvTexSampler;

void main() {
    gl_FragColor = texture2D(yuvTexSampler, vTextureCoord);
}
