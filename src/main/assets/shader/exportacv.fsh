#extension GL_OES_EGL_image_external : require
// Export fragment shader of the tone curve filters: exportdefault.fsh with acvFilter() before
// retouch(), as the filter's CPU path does. Followed by Retouch.fsh and acv.fsh.
// u_ObjectType: 0 video frame (sphere, tile, rectangle), 1 background image, 2 telop board.
precision mediump float;
uniform samplerExternalOES u_Tex;
uniform sampler2D u_BackgroundTex;
uniform int u_ObjectType;
uniform vec4 u_Color;
varying vec2 v_UV;
varying vec2 v_RawUV;

vec4 retouch(vec4 color);
vec4 acvFilter(vec4 color);

void main() {
    if (u_ObjectType == 1) {
        gl_FragColor = texture2D(u_BackgroundTex, v_RawUV);
    } else if (u_ObjectType == 2) {
        gl_FragColor = texture2D(u_BackgroundTex, v_RawUV) * u_Color;
    } else {
        gl_FragColor = retouch(acvFilter(texture2D(u_Tex, v_UV)));
    }
}
