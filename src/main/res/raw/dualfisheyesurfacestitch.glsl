#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES texture;
varying vec2 v_texcoord;
vec2 fisheyeUV(vec3 dir);

void main() {
    float lon = (v_texcoord.x - 0.5) * 2.0 * 3.14159265358979;
    float lat = (0.5 - v_texcoord.y) * 3.14159265358979;
    vec3 dir = vec3(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon));
    gl_FragColor = texture2D(texture, fisheyeUV(dir));
}
