precision mediump float;
varying vec4 vColor;

void main() {
    float d = length(gl_PointCoord - vec2(0.5));
    float glow = 1.0 - smoothstep(0.0, 0.5, d);
    gl_FragColor = vec4(vColor.rgb, vColor.a * glow);
}
