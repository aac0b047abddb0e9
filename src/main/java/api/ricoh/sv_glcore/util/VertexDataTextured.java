/*
 * A plain holder for one vertex with a position and two texture coordinates, each in its own
 * freshly allocated vector.
 */
package api.ricoh.sv_glcore.util;

import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;

public class VertexDataTextured {
    public static final int size = 7; // vertex(3) + texcoord1(2) + texcoord2(2)

    public Vector3 vertex;
    public Vector2 texcoord1;
    public Vector2 texcoord2;

    public VertexDataTextured() {
        vertex = new Vector3();
        texcoord1 = new Vector2();
        texcoord2 = new Vector2();
    }
}
