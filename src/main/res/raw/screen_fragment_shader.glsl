#extension GL_OES_EGL_image_external : require
// The video frame on the screen quad. Alpha falls to 0 at the quad's edges over a width of
// 1 / uEdgeClearness, measured from the screen's centre uOrigin and half sizes.
precision mediump float;
varying vec2 vTextureCoord;
varying vec3 vModelPosition;
uniform samplerExternalOES sTexture;
uniform float uHalfWidth;
uniform float uHalfHeight;
uniform vec3 uOrigin;
uniform float uEdgeClearness;

void main() {
    vec2 inside = vec2(uHalfWidth, uHalfHeight) - abs(vModelPosition.xy - uOrigin.xy);
    float edge = clamp(min(inside.x, inside.y) * uEdgeClearness, 0.0, 1.0);
    vec4 color = texture2D(sTexture, vTextureCoord);
    gl_FragColor = vec4(color.rgb, color.a * edge);
}
