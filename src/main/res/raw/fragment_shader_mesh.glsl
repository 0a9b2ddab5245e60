// A 2D texture; texels with alpha below uValue are discarded.
precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uValue;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    if (color.a < uValue) {
        discard;
    }
    gl_FragColor = color;
}
