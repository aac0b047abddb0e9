precision mediump float;
uniform sampler2D u_Tex;
uniform int u_ObjectType;
uniform float u_Width;
uniform float u_Height;
varying vec2 v_UV;
varying vec4 v_Color;

// Monochrome: the sphere and background are shown as the plain average of r, g and b.
void main() {
    if (u_ObjectType == 3) {
        gl_FragColor = v_Color;
        return;
    }
    vec4 color = texture2D(u_Tex, v_UV);
    if (u_ObjectType == 0 || u_ObjectType == 2 || u_ObjectType == 5) {
        float average = (color.r + color.g + color.b) / 3.0;
        color = vec4(average, average, average, color.a);
    }
    gl_FragColor = color;
}
