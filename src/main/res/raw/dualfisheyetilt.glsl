uniform mat4 tilt_matrix;

vec3 tiltDirection(vec3 dir) {
    return (tilt_matrix * vec4(dir, 1.0)).xyz;
}
