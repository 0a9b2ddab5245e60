// The room face (2D texture) at its own surface brightness, tinted by the light the screen casts
// (uLightColor, the video's average colour) scaled by the room's light coefficient.
precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec4 uLightColor;
uniform float uLightCoefficient;
uniform float uSurfaceCoefficient;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    vec3 light = uSurfaceCoefficient + uLightCoefficient * uLightColor.rgb;
    gl_FragColor = vec4(clamp(color.rgb * light, 0.0, 1.0), color.a);
}
