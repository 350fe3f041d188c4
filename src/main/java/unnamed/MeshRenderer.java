package unnamed;

import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class MeshRenderer
{

    private static final float[] matrix = new float[16];
    private static final Transform transform = new Transform();

    static
    {
        matrix[15] = 1.0f;
    }

    /**
     * Places mesh: rotated by rot, then moved to pos (render units). The matrix is row-major with
     * side/up/forward as its first three columns and pos as the last. A null rot only moves the
     * mesh and keeps its orientation.
     */
    public static void applyTransform(Mesh mesh, Transform2 rot, Vec3 pos)
    {
        if (rot == null)
        {
            mesh.setTranslation(pos.x, pos.y, pos.z);
            return;
        }
        final float[] m = matrix;
        m[0] = 0.0009765625f * rot.side.x;
        m[4] = 0.0009765625f * rot.side.y;
        m[8] = 0.0009765625f * rot.side.z;
        m[1] = 0.0009765625f * rot.up.x;
        m[5] = 0.0009765625f * rot.up.y;
        m[9] = 0.0009765625f * rot.up.z;
        m[2] = 0.0009765625f * rot.forward.x;
        m[6] = 0.0009765625f * rot.forward.y;
        m[10] = 0.0009765625f * rot.forward.z;
        m[3] = pos.x;
        m[7] = pos.y;
        m[11] = pos.z;
        transform.set(m);
        mesh.setTransform(transform);
    }

}
