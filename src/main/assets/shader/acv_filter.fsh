precision mediump float;
uniform sampler2D u_Tex;
uniform sampler2D u_ToneCurveTexture;
uniform int u_ObjectType;
uniform float u_Width;
uniform float u_Height;
varying vec2 v_UV;
varying vec4 v_Color;

// Tone curve: u_ToneCurveTexture is a 256x1 lookup (red, green and blue output per level).
void main() {
    if (u_ObjectType == 3) {
        gl_FragColor = v_Color;
        return;
    }
    vec4 color = texture2D(u_Tex, v_UV);
    if (u_ObjectType == 0 || u_ObjectType == 2 || u_ObjectType == 5) {
        color.r = texture2D(u_ToneCurveTexture, vec2(color.r, 0.5)).r;
        color.g = texture2D(u_ToneCurveTexture, vec2(color.g, 0.5)).g;
        color.b = texture2D(u_ToneCurveTexture, vec2(color.b, 0.5)).b;
    }
    gl_FragColor = color;
}
