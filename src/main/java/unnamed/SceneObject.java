package unnamed;

/**
 * Placement of one scene part read from its resource row: column 0 is the part's mesh index, 1-3
 * its position and 4-6 its rotation (Euler angles).
 */
public abstract class SceneObject
{

    // Mesh index of the part (column 0); an animated part starts on this frame.
    int startFrame;
    final Vec3 position = new Vec3();
    // Allocated on first use.
    Transform2 rotation;

    // kind is the entry's kind; the placement does not depend on it.
    void init(int resource, int part, int kind)
    {
        startFrame = Bits.get(resource, part, 0);
        position.readRow(resource, part, 1);
        if (rotation == null)
            rotation = new Transform2();
        rotation.readRow(resource, part, 4);
    }

}
