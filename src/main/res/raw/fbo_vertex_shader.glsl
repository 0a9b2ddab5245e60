// Full-frame quad in clip space for shrinking the video frame into the sampling framebuffer.
attribute vec2 vPosition;
varying vec2 vTextureCoord;

void main() {
    gl_Position = vec4(vPosition, 0.0, 1.0);
    vTextureCoord = vPosition * 0.5 + 0.5;
}
