uniform mat4 u_MVPMatrix;
uniform mat4 u_ViewMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;
varying float v_Back;

void main() {
    v_TexCoordinate = a_TexCoordinate;
    // The card's back lies just below its face.
    v_Back = a_Position.y < 0.0 ? 1.0 : 0.0;
    gl_Position = u_MVPMatrix * a_Position;
}
