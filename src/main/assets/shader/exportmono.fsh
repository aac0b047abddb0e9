#extension GL_OES_EGL_image_external : require
// Export fragment shader of the mono filter: exportdefault.fsh with the frame averaged to grey before
// retouch(), as the filter's CPU path does. Followed by Retouch.fsh.
// u_ObjectType: 0 video frame (sphere, tile, rectangle), 1 background image, 2 telop board.
precision mediump float;
uniform samplerExternalOES u_Tex;
uniform sampler2D u_BackgroundTex;
uniform int u_ObjectType;
uniform vec4 u_Color;
varying vec2 v_UV;
varying vec2 v_RawUV;

vec4 retouch(vec4 color);

vec4 mono(vec4 color) {
    float average = (color.r + color.g + color.b) / 3.0;
    return vec4(average, average, average, color.a);
}

void main() {
    if (u_ObjectType == 1) {
        gl_FragColor = texture2D(u_BackgroundTex, v_RawUV);
    } else if (u_ObjectType == 2) {
        gl_FragColor = texture2D(u_BackgroundTex, v_RawUV) * u_Color;
    } else {
        gl_FragColor = retouch(mono(texture2D(u_Tex, v_UV)));
    }
}
