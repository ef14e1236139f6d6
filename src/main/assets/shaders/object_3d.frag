precision mediump float;
uniform vec3 uColor;
uniform vec3 uRimColor;
uniform float uRimPower;
uniform float uAlpha;
uniform float uGlowIntensity;
uniform float uTime;
uniform int uHasTexture;
uniform sampler2D uTexture;
varying vec3 vNormal;
varying vec3 vViewDir;
varying vec2 vTexCoord;

void main() {
    float rim = pow(1.0 - max(dot(normalize(vNormal), normalize(vViewDir)), 0.0), uRimPower);
    vec4 base = vec4(uColor, 1.0);
    if (uHasTexture == 1) {
        base = texture2D(uTexture, vTexCoord) * vec4(uColor, 1.0);
    }
    vec3 color = base.rgb + uRimColor * rim + uRimColor * uGlowIntensity * 0.35;
    gl_FragColor = vec4(color, base.a * uAlpha);
}
