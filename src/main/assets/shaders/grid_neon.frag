precision mediump float;
uniform float uTime;
uniform vec3 uColor;
varying vec2 vUV;

void main() {
    vec2 cell = fract(vUV * 24.0 + vec2(0.0, uTime * 0.05));
    float line = step(cell.x, 0.03) + step(cell.y, 0.03);
    float fade = 1.0 - smoothstep(0.2, 0.5, distance(vUV, vec2(0.5)));
    gl_FragColor = vec4(uColor, clamp(line, 0.0, 1.0) * fade * 0.6);
}
