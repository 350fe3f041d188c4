/*
 * Flipbook animation over a set of M3G meshes, where only the mesh of the current frame renders.
 * setup stores the frame range and enables the starting frame. setTransform pushes one pose to
 * every mesh, and advanceFrame moves rendering to the frame matching a time stamp. setVisible and
 * the inherited visible flag decide whether the current frame shows.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

public final class MeshAnimation extends MeshNode
{

    /**
     * Array index i holds frame firstIndex + i; the first count entries are frames.
     */
    Mesh[] meshes;
    int firstIndex;
    int currentIndex;
    int count;
    int ticksPerFrame;

    public final void setup(Mesh[] meshes, int resource, int part, int kind, int firstIndex, int count, int ticksPerFrame)
    {
        super.init(resource, part, kind);
        // The inherited startFrame becomes an array index relative to firstIndex.
        currentIndex = startFrame - firstIndex;
        this.meshes = meshes;
        this.firstIndex = firstIndex;
        this.count = count;
        this.ticksPerFrame = ticksPerFrame;
        Mesh[] meshList = meshes;

        for (int i = 0; i < count; i++)
        {
            Mesh mesh = meshList[i];
            mesh.setRenderingEnable(i == currentIndex);
        }

        setTransform(rotation, position);
    }

    public final void setTransform(Transform2 rot, Vec3 pos)
    {
        position.copyFrom(pos);

        // A null rot keeps the stored rotation, yet null still goes to every mesh below.
        if (rot != null)
        {
            if (rotation == null)
                rotation = new Transform2();

            rotation.copyFrom(rot);
        }

        update();
        Mesh[] meshes = this.meshes;

        for (Mesh mesh : meshes)
        {
            MeshRenderer.applyTransform(mesh, rot, pos);
        }
    }

    public final void advanceFrame(int timeStamp)
    {
        if (count <= 1) return;

        int prev = currentIndex;
        // Example: startFrame 5, firstIndex 3, count 4, ticksPerFrame 100, time 350 gives 8,
        // wrapped to 4, index 1. ticksPerFrame must be nonzero once count exceeds 1.
        int next = startFrame + (timeStamp / ticksPerFrame) % count;

        if (next >= firstIndex + count)
        {
            next -= count;
        }

        currentIndex = next - firstIndex;

        if (prev != currentIndex)
        {
            try
            {
                meshes[prev].setRenderingEnable(false);
                // The new frame takes the stored visible flag; failures are printed, not rethrown.
                meshes[currentIndex].setRenderingEnable(visible);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void addToGroup(Group group)
    {
        Mesh[] meshList = meshes;
        // Adds every mesh in the array, not only the first count.
        for (Mesh mesh : meshList)
        {
            group.addChild(mesh);
        }
    }

    public final void setVisible(boolean vis)
    {
        // This toggles only the current frame's mesh. The others stay disabled; later frames
        // take the stored state.
        visible = vis;
        meshes[currentIndex].setRenderingEnable(vis);
    }

}
