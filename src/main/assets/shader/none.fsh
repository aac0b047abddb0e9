precision mediump float;
uniform sampler2D u_Tex;
uniform int u_ObjectType;
uniform float u_Width;
uniform float u_Height;
varying vec2 v_UV;
varying vec4 v_Color;

// u_ObjectType: 0 sphere, 1 stamp, 2 background, 3 line, 4 billboard, 5 thumbnail.
void main() {
    if (u_ObjectType == 3) {
        gl_FragColor = v_Color;
    } else {
        gl_FragColor = texture2D(u_Tex, v_UV);
    }
}
