precision mediump float;
uniform sampler2D u_Tex;
uniform vec2 u_TexSize;
uniform int u_Blur;
varying vec2 v_UV;
varying vec4 v_Color;

// u_Blur > 0 softens the picture with a 5x5 box of that many pixels per step. The two marker
// comments are where the filter shaders put their calls.
void main() {
    vec4 textureColor;
    if (u_Blur > 0) {
        vec2 stepUV = float(u_Blur) / u_TexSize;
        vec4 sum = vec4(0.0);
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                sum += texture2D(u_Tex, v_UV + vec2(float(x), float(y)) * stepUV);
            }
        }
        textureColor = sum / 25.0;
    } else {
        textureColor = texture2D(u_Tex, v_UV);
    }
//Filter change textureColor
    vec4 finalColor = textureColor;
//Filter change finalColor
    gl_FragColor = finalColor;
}
