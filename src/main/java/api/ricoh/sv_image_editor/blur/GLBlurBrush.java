/*
 * Builds a flat elliptical brush mesh: a centre fan out to an inner ring and, when the inner ring
 * is smaller than the full size, a strip out to an outer ring. The mesh is kept in lists, uploaded
 * to GL buffers on first draw, and drawn with interleaved position and normal attributes.
 */
package api.ricoh.sv_image_editor.blur;

import android.opengl.GLES20;

import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.VertexBufferObject;
import com.jalnevo.util.Vector2;

import java.util.ArrayList;
import java.util.List;

public class GLBlurBrush
{
    private static final String TAG = "GLBlurBrush";
    static private class Vec3 {
        float x;
        float y;
        float z;
    }

    /**
     * Normal x and y hold the unit direction of a ring vertex; normal z is 1 for the centre and
     * inner ring and 0 for the outer ring.
     */
    class BrushVertex {
        Vec3 vertex = new Vec3();
        Vec3 normal = new Vec3();

        @Override
        public BrushVertex clone()
        {
            BrushVertex newVertex = new BrushVertex();
            newVertex.vertex.x = vertex.x;
            newVertex.vertex.y = vertex.y;
            newVertex.vertex.z = vertex.z;
            newVertex.normal.x = normal.x;
            newVertex.normal.y = normal.y;
            newVertex.normal.z = normal.z;
            return newVertex;
        }
    }

    List<BrushVertex> vertex;
    List<Short> index0;
    List<Short> index1;

    VertexBufferObject _VBO;
    VertexBufferObject _IBO0;
    VertexBufferObject _IBO1;

    /**
     * Six floats per vertex, 24 bytes: position at byte 0 and normal at byte 12, matching the
     * attribute layout in attach.
     */
    float[] getVertexArray(List<BrushVertex> src){
        float[] ret = new float[src.size() * 6];
        int n = 0;
        for( BrushVertex v : src){
            ret[n++] = v.vertex.x;
            ret[n++] = v.vertex.y;
            ret[n++] = v.vertex.z;
            ret[n++] = v.normal.x;
            ret[n++] = v.normal.y;
            ret[n++] = v.normal.z;
        }
        return ret;
    }
    short[] getIndexArray( List<Short> src){
        short[] ret = new short[src.size()];
        int n = 0;
        for( Short s : src){
            ret[n++] = s;
        }
        return ret;
    }

    BrushVertex BrushVertexMake( float x, float y, float z, float nx, float ny, float nz)
    {
        BrushVertex vertex = new BrushVertex();
        vertex.vertex.x = x;
        vertex.vertex.y = y;
        vertex.vertex.z = z;
        vertex.normal.x = nx;
        vertex.normal.y = ny;
        vertex.normal.z = nz;
        return vertex;
    }

    /**
     * Default brush: 16 segments, inner ring at half size, no rotation.
     */
    public GLBlurBrush( Vector2 size)
    {
        int num = 16;
        float invert_level = 0.5f;
        float angle = 0.0f;

        init( size, num, invert_level, angle);
    }

    /**
     * Vertex 0 is the centre, and vertices 1..num lie on an ellipse scaled by invert_level * size.
     * The fan is closed by repeating index 1, so with num = 16 it has 18 indices. The step is -2pi
     * / num; for example, i = 4 gives r = -pi/2, so vertex 5 sits at (-0.5 * size.x, about 0).
     */
    void init( Vector2 size, int num, float invert_level, float angle)
    {
        index0 = new ArrayList<Short>();
        index1 = new ArrayList<Short>();
        vertex = new ArrayList<BrushVertex>();

        vertex.add(BrushVertexMake(0, 0, 0, 0, 0, 1));
        index0.add((short) 0);

        short i;
        float radian = (float) (-2.0 * Math.PI / num);

        for (i = 0; i < num; i++)
        {
            double r = i * radian + angle;
            float x = (float) Math.sin(r);
            float y = (float) Math.cos(r);
            BrushVertex v = BrushVertexMake((float) (x * size.getX() * invert_level), (float) (y * size.getY() * invert_level), 0, x, y, 1);
            vertex.add(v);
            index0.add((short) (i + 1));
        }

        index0.add((short) 1);

        // The outer ring and its strip are built only when the inner ring is smaller than the full
        // size; otherwise index1 stays empty.
        if (invert_level < 1.0)
        {
            for (i = 0; i < num; i++)
            {
                // Outer vertex num + 1 + i copies inner vertex i + 1, pushed out to the full size
                // along its normal.
                BrushVertex v = vertex.get(i + 1);
                BrushVertex nv = v.clone();
                nv.vertex.x = (float) (nv.normal.x * size.getX());
                nv.vertex.y = (float) (nv.normal.y * size.getY());
                nv.normal.z = 0;
                vertex.add(nv);
            }

            // The strip runs O1, I1, O2, I2, ... O16, I16, O1, I1 (for num = 16): 34 indices that
            // zig-zag between the rings and close back on the first pair.
            index1.add((short) (num + 1));
            for (i = 0; i < num - 1; i++)
            {
                index1.add((short) (i + 1));
                index1.add((short) (i + num + 2));
            }
            index1.add((short) (i + 1));
            index1.add((short) (num + 1));
            index1.add((short) 1);
        }
    }

    /**
     * Closes all three buffers only when the vertex buffer exists; the next attach then uploads
     * them again.
     */
    public void tearDown(){
        if( _VBO != null){
            _VBO.close();
            _VBO = null;

            _IBO0.close();
            _IBO0 = null;

            _IBO1.close();
            _IBO1 = null;
        }
    }

    /**
     * If a creation fails, the buffers already made are closed and reset, and the error is
     * rethrown unchecked.
     */
    void bindBuffer() {
        try {
            _VBO = VertexBufferObject.newArray(getVertexArray( vertex));
            _IBO0 = VertexBufferObject.newUnsignedElementArray(getIndexArray(index0));
            _IBO1 = VertexBufferObject.newUnsignedElementArray(getIndexArray(index1));
        } catch (OpenGLException e){
            e.printStackTrace();
            if (_VBO != null) {
                _VBO.close();
                _VBO = null;
            }
            if (_IBO0 != null) {
                _IBO0.close();
                _IBO0 = null;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Uploads the buffers lazily on first use, then binds the vertex buffer and sets the position
     * and normal attributes.
     */
    void attach(ShaderProgram program)
    {
        if (_VBO == null) {
            bindBuffer();
        }
        _VBO.bind();
        program.setAttribute("position", 3, GLES20.GL_FLOAT, 24, 0);
        program.setAttribute("normal", 3, GLES20.GL_FLOAT, 24, 12);
    }

    /**
     * Draws the inner fan, then the outer strip, each only when its index buffer exists.
     */
    public void drawElements(ShaderProgram program )
    {
        attach( program);
        if( _IBO0 != null) {
            _IBO0.bind();
            _IBO0.drawElements(GLES20.GL_TRIANGLE_FAN);
            _IBO0.unbind();
        }
        if( _IBO1 != null) {
            _IBO1.bind();
            _IBO1.drawElements(GLES20.GL_TRIANGLE_STRIP);
            _IBO1.unbind();
        }
        _VBO.unbind();
    }
}
