attribute vec3 aPosition;
uniform mat4 uViewProj;
varying vec3 vDir;

void main() {
    vDir = aPosition;
    vec4 pos = uViewProj * vec4(aPosition * 50.0, 1.0);
    gl_Position = pos.xyww;
}
