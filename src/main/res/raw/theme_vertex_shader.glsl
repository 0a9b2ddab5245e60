// One face of the theme room.
uniform mat4 uMVPMatrix;
attribute vec4 vPosition;
attribute vec2 inputTextureCoordinate;
varying vec2 vTextureCoord;

void main() {
    gl_Position = uMVPMatrix * vPosition;
    vTextureCoord = inputTextureCoordinate;
}
