precision highp float;
uniform sampler2D u_Tex;
uniform mat4 tiltMatrix;
varying vec2 v_UV;
const float PI = 3.14159265;
void main() {
    // Output pixel -> direction, turned by the tilt, -> source pixel.
    float lon = (v_UV.x * 2.0 - 1.0) * PI;
    float lat = (0.5 - v_UV.y) * PI;
    vec3 dir = vec3(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon));
    vec3 src = (tiltMatrix * vec4(dir, 0.0)).xyz;
    float srcLon = atan(src.x, src.z);
    float srcLat = asin(clamp(src.y, -1.0, 1.0));
    gl_FragColor = texture2D(u_Tex, vec2(srcLon / (2.0 * PI) + 0.5, 0.5 - srcLat / PI));
}
