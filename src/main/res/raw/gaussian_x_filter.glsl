vec2 blurStep() {
    return vec2(1.0, 0.0);
}
