attribute vec3 aPosition;
attribute vec3 aNormal;
attribute vec2 aTexCoord;
uniform mat4 uModel;
uniform mat4 uView;
uniform mat4 uProjection;
varying vec3 vNormal;
varying vec3 vViewDir;
varying vec2 vTexCoord;

void main() {
    vec4 world = uModel * vec4(aPosition, 1.0);
    vec4 view = uView * world;
    vNormal = normalize(mat3(uView * uModel) * aNormal);
    vViewDir = normalize(-view.xyz);
    vTexCoord = aTexCoord;
    gl_Position = uProjection * view;
}
