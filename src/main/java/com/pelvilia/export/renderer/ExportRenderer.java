/*
 * Contract for export renderers: init receives the output size, setQuaternionDataTable supplies
 * optional orientation data, and draw renders one frame from a texture.
 */
package com.pelvilia.export.renderer;

import com.pelvilia.export.Exporter;
import com.pelvilia.export.gles.ExportShadeProgram;
import com.bellatra.theta.util.QuaternionDataTable;

public interface ExportRenderer {
    public void init(ExportShadeProgram program, float[]mvpMatrix, int width, int height, Exporter.Parameters parameters);
    public void setQuaternionDataTable(QuaternionDataTable quaternionDataTable);
    public void draw(ExportShadeProgram program, float[]mvpMatrix, float[]stMatrix, int textureId, Exporter.Parameters parameters, int frameNumber, long timestampNanoSec);

}
