package unnamed;

import javax.microedition.m3g.Mesh;

/**
 * The single mesh a scene part shows, the index it was built from and whether it is shown.
 */
public abstract class MeshBase extends SceneObject
{

    Mesh mesh;
    int meshIndex = -1;
    boolean visible = true;

}
