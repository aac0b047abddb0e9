/*
 * Contract for export shader programs: releasing, creating texture objects and attaching image
 * corrections.
 */
package com.pelvilia.export.gles;

import com.jalnevo.opengl.ImageCorrectionItems;

public interface ExportShadeProgram {
    void release();
    int createTextureObject();
    void attachImageCorrections(ImageCorrectionItems corrections);
}
