precision mediump float;
uniform vec2 wipeSize;
uniform float cornerRadius;
uniform float borderWidth;
uniform vec4 borderColor;
varying vec2 v_texcoord;

// A rounded-rectangle frame: borderColor on the border, transparent inside and outside.
void main() {
    vec2 inner = wipeSize - vec2(cornerRadius);
    vec2 q = abs(v_texcoord) - inner;
    float dist = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - cornerRadius;
    if (dist > 0.0 || dist < -borderWidth * 0.01) {
        discard;
    }
    gl_FragColor = borderColor;
}
