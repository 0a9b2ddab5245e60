// 360 video on the inside of the sphere: texture coordinates go through the video's ST matrix.
uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
attribute vec4 vPosition;
attribute vec4 inputTextureCoordinate;
varying vec2 vTextureCoord;

void main() {
    gl_Position = uMVPMatrix * vPosition;
    vTextureCoord = (uSTMatrix * inputTextureCoordinate).xy;
}
