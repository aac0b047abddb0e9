precision mediump float;
uniform sampler2D u_Tex;
uniform mat3 u_Tilt;
varying vec2 v_UV;

// Each output position of the equirectangular image reads the source in the direction turned by
// u_Tilt, which levels a tilted picture.
void main() {
    float pi = 3.14159265358979;
    float lon = (v_UV.x - 0.5) * 2.0 * pi;
    float lat = (0.5 - v_UV.y) * pi;
    vec3 dir = vec3(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon));
    vec3 t = u_Tilt * dir;
    vec2 uv = vec2(atan(t.x, t.z) / (2.0 * pi) + 0.5, 0.5 - asin(clamp(t.y, -1.0, 1.0)) / pi);
    gl_FragColor = texture2D(u_Tex, uv);
}
