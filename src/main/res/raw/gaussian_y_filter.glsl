vec2 blurStep() {
    return vec2(0.0, 1.0);
}
