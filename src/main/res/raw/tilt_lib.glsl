// Rotates an equirectangular lookup by tilt_matrix: plate position -> direction -> tilted position.
uniform mat3 tilt_matrix;

vec2 tiltedUV(vec2 uv) {
    float pi = 3.14159265358979;
    float lon = (uv.x - 0.5) * 2.0 * pi;
    float lat = (0.5 - uv.y) * pi;
    vec3 dir = vec3(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon));
    vec3 t = tilt_matrix * dir;
    float tlon = atan(t.x, t.z);
    float tlat = asin(clamp(t.y, -1.0, 1.0));
    return vec2(tlon / (2.0 * pi) + 0.5, 0.5 - tlat / pi);
}
