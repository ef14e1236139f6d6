attribute vec3 aPosition;
attribute vec4 aColor;
attribute float aSize;
uniform mat4 uViewProj;
uniform float uViewportHeight;
varying vec4 vColor;

void main() {
    vec4 pos = uViewProj * vec4(aPosition, 1.0);
    vColor = aColor;
    gl_PointSize = aSize * (uViewportHeight / 1000.0) / max(pos.w, 0.1);
    gl_Position = pos;
}
