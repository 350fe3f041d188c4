package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

/**
 * A scene part shown as one mesh. It keeps its own copy of the last position and rotation it was
 * given, and reapplies them when the mesh is swapped.
 */
public class MeshNode extends MeshBase
{

    // Static part: placement from the resource row; mesh was built from the row's mesh index.
    // The mesh is added to a group later, by addToGroup.
    public final void setMesh(Mesh mesh, int resource, int part, int kind)
    {
        init(resource, part, kind);
        this.mesh = mesh;
        meshIndex = startFrame;
        update();
    }

    // Swaps in a mesh built from meshIndex: the old mesh leaves group, the new one joins it with
    // the stored transform and visibility.
    public final void setMesh(Mesh mesh, Group group, int meshIndex)
    {
        if (this.mesh != null)
            group.removeChild(this.mesh);
        this.mesh = mesh;
        this.meshIndex = meshIndex;
        group.addChild(mesh);
        mesh.setRenderingEnable(visible);
        update();
    }

    public void addToGroup(Group group)
    {
        group.addChild(mesh);
    }

    public void setVisible(boolean vis)
    {
        visible = vis;
        if (mesh != null)
            mesh.setRenderingEnable(vis);
    }

    // Copies pos, and rot unless it is null (then the previous rotation stays); the arguments
    // are often pooled temporaries, so no reference is kept.
    public void setTransform(Transform2 rot, Vec3 pos)
    {
        position.copyFrom(pos);

        if (rot != null)
        {
            if (rotation == null)
                rotation = new Transform2();

            rotation.copyFrom(rot);
        }

        update();
    }

    // Applies the stored state to the mesh; nothing to do without one.
    void update()
    {
        if (mesh != null)
            MeshRenderer.applyTransform(mesh, rotation, position);
    }

}
