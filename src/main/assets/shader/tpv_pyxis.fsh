#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_Tex;
uniform sampler2D u_ImageTex;
uniform sampler2D u_BackgroundTex;
uniform int u_TextureType;
uniform int u_ObjectType;
uniform vec4 u_Color;
varying vec2 v_UV;
varying vec2 v_STUV;

// u_ObjectType: 0 the movie (sphere or tile), 1 a still texture (background, telop), 2 a plain
// colour (billboard). u_TextureType 1 shows u_ImageTex instead of the video frame.
void main() {
    if (u_ObjectType == 2) {
        gl_FragColor = u_Color;
        return;
    }
    if (u_ObjectType == 1) {
        gl_FragColor = texture2D(u_BackgroundTex, v_UV);
        return;
    }
    vec4 color;
    if (u_TextureType == 1) {
        color = texture2D(u_ImageTex, v_UV);
    } else {
        color = texture2D(u_Tex, v_STUV);
    }
    float average = (color.r + color.g + color.b) / 3.0;
    color = vec4(average, average, average, color.a);
    gl_FragColor = color;
}
