// SkinBeautifyFilter's vertex shader (GLSL ES 2.0): the quad as it is, and its texture
// coordinate handed on to the fragment shader.
attribute vec4 position;
attribute vec4 inputTextureCoordinate;

varying vec2 textureCoordinate;

void main() {
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate.xy;
}
