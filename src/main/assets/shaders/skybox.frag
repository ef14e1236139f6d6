precision mediump float;
uniform float uTime;
uniform int uWorldType;
varying vec3 vDir;

vec3 worldColor(int world, float h) {
    if (world == 1) return mix(vec3(0.10, 0.06, 0.02), vec3(0.45, 0.32, 0.12), h);
    if (world == 2) return mix(vec3(0.01, 0.06, 0.06), vec3(0.10, 0.45, 0.35), h);
    if (world == 3) return mix(vec3(0.02, 0.01, 0.06), vec3(0.20, 0.10, 0.40), h);
    if (world == 4) return mix(vec3(0.06, 0.00, 0.06), vec3(0.45, 0.05, 0.35), h);
    if (world == 5) return mix(vec3(0.01, 0.02, 0.08), vec3(0.10, 0.25, 0.55), h);
    return mix(vec3(0.01, 0.02, 0.05), vec3(0.05, 0.20, 0.30), h);
}

void main() {
    vec3 dir = normalize(vDir);
    float h = clamp(dir.y * 0.5 + 0.5, 0.0, 1.0);
    vec3 color = worldColor(uWorldType, h);
    float shimmer = 0.04 * sin(uTime * 0.4 + dir.x * 6.0 + dir.z * 4.0);
    gl_FragColor = vec4(color + shimmer, 1.0);
}
