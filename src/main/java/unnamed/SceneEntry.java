package unnamed;

import javax.microedition.m3g.Group;

/**
 * One renderer entry: its parts under a shared group. flags 0x1 = animated parts (advanced every
 * frame), 0x2 = overlay; resource -1 = no resource rows.
 */
public final class SceneEntry
{

    public int partCount;
    public MeshNode[] parts;
    public int kind;
    public int resource;
    public Group group;
    public int flags;
    public boolean hidden;

}
