attribute vec3 position;
attribute vec3 normal;
uniform vec4 center;
varying vec2 v_texcoord;
varying float v_weight;

// A brush dab in texture space: position is the offset from center (uv units); normal.z is 1
// inside the brush and 0 on its soft rim.
void main() {
    v_texcoord = center.xy + position.xy;
    v_weight = normal.z;
    gl_Position = vec4(v_texcoord * 2.0 - 1.0, 0.0, 1.0);
}
