// Dual fisheye: a direction to the uv of the front (x < 0.5) or back lens image.
const float PI = 3.14159265358979;

vec2 fisheyeUV(vec3 dir) {
    bool front = dir.z >= 0.0;
    vec3 d = front ? dir : vec3(-dir.x, dir.y, -dir.z);
    float theta = acos(clamp(d.z, -1.0, 1.0));
    float r = theta / PI;
    vec2 p = normalize(d.xy + vec2(1e-6)) * r;
    vec2 uv = vec2(0.25 + p.x * 0.5, 0.5 - p.y);
    return front ? uv : uv + vec2(0.5, 0.0);
}
