// 2D video screen: texture coordinates go through the video's ST matrix; the model position is
// handed on for the edge fade.
uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
attribute vec4 vPosition;
attribute vec4 inputTextureCoordinate;
varying vec2 vTextureCoord;
varying vec3 vModelPosition;

void main() {
    gl_Position = uMVPMatrix * vPosition;
    vTextureCoord = (uSTMatrix * inputTextureCoordinate).xy;
    vModelPosition = vPosition.xyz;
}
