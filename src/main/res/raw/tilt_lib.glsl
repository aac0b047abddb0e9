// Rotates an equirectangular lookup by tilt_matrix: plate uv -> direction -> tilted uv.
uniform mat4 tilt_matrix;
const float PI = 3.14159265358979;

vec2 tiltedUV(vec2 uv) {
    float lon = (uv.x - 0.5) * 2.0 * PI;
    float lat = (0.5 - uv.y) * PI;
    vec4 dir = vec4(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon), 1.0);
    vec4 t = tilt_matrix * dir;
    float tlon = atan(t.x, t.z);
    float tlat = asin(clamp(t.y, -1.0, 1.0));
    return vec2(tlon / (2.0 * PI) + 0.5, 0.5 - tlat / PI);
}
