package com.pelvilia.export.filter;

/**
 * A colour filter of the export shader programs: it may replace the fragment shader files and
 * sets its own uniforms on the linked program.
 */
public interface Filter {
    /** Fragment shader asset files, or null for the program's default ones. */
    String[] getFragmentShader();

    /** Called once with the linked program, before the program looks up its own locations. */
    void onInit(int program);

    /** Called on every draw, with the program in use. */
    void onDraw(int program);
}
