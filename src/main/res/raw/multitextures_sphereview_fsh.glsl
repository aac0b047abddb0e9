precision mediump float;
uniform sampler2D u_TexL;
uniform sampler2D u_TexR;
varying vec2 v_UV_L;
varying vec2 v_UV_R;

// Left-half vertices carry u = 1 in their right coordinates, right-half ones u = 1 in their
// left coordinates: the constant one tells which half the fragment is on.
void main() {
    if (v_UV_R.x > 0.9999) {
        gl_FragColor = texture2D(u_TexL, v_UV_L);
    } else {
        gl_FragColor = texture2D(u_TexR, v_UV_R);
    }
}
