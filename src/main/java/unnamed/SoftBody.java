/*
 * Simulates a deformable body as an array of fixed-point vertices plus a matching array of
 * previous positions, both loaded from the packed table row chosen by bodyTable and model. update
 * is the per-step driver: it follows an attached parent, runs readData(7) rounds of constraint
 * passes (vertex-pair lengths, per-vertex axis pushes, plane projections and strip plane limits),
 * reapplies derived vertices, then integrates every position from its last movement plus gravity
 * and recomputes centroid and bounds before the sleep test. solverA and solverB are the current
 * and previous orientation frames built from edgeData. setTransform writes them together with the
 * translated flag, and the flag tells update that prevVertices already hold the intended pose. The
 * static shiftBits, timeScale, blendScale and listener are shared by every instance.
 */
package unnamed;

/**
 * A body of fixed-point vertices, with 1024 standing for 1.0, moved by Verlet integration.
 * prevVertices holds the previous positions, and update then corrects the vertices with its
 * constraint passes.
 */
public final class SoftBody {
    /**
     * Shared by all bodies; every callback site checks it for null and skips the call when unset.
     */
    private static GameLevel listener;
    /**
     * Right shift that turns raw units into view units in the getters; getScaledRadius shifts by
     * twice this because boundingRadius is a squared distance.
     */
    private static int shiftBits = 5;
    /**
     * Force scale with 1024 as neutral; gravity is multiplied by it twice per update, and
     * applyOffset, applyForce and bind use it once.
     */
    private static int timeScale = 1024;
    /**
     * Weight copyVertexScaled uses between previous and current positions; at 1024 the current
     * position is copied unchanged.
     */
    private static int blendScale = 1024;
    /**
     * Set by setTransform and cleared at the end of update and by place; while set, update neither
     * snapshots solverB and prevCentroid nor carries movement forward.
     */
    private boolean translated;
    /**
     * Current frame, rebuilt from strip 0 of edgeData by updateFrame; solverB holds the frame of
     * the previous update.
     */
    private Transform2 solverA;
    private Transform2 solverB;
    /**
     * Package visible so an attached child can read and move its parent's vertices directly in
     * update.
     */
    Vec3[] vertices;
    Vec3[] prevVertices;
    /**
     * Per-vertex weight for splitting constraint corrections; a vertex with 0 takes no share when
     * its partner's weight differs, and 0 or less pins it during integration.
     */
    private int[] vertexStiffness;
    /**
     * Never changed here; handed to the listener's onCollide and returned by getPointFlags.
     */
    private int[] pointFlags;
    /**
     * Mean of all vertices, written only by computeBounds and shifted by translate.
     */
    Vec3 centroid;
    private Vec3 prevCentroid;
    private Vec3 boundsMin;
    private Vec3 boundsMax;
    /**
     * Largest squared distance of a vertex from the centroid, divided by 1024.
     */
    private int boundingRadius;
    private int bodyTable;
    private int model;
    private int meshTable;
    /**
     * Sleeping or frozen bodies return from update at once.
     */
    private boolean active;
    /**
     * Once true, setActive can no longer make the body active; nothing shown clears it.
     */
    private boolean frozen;
    private boolean simulated;
    /**
     * Net count of still updates, compared with sleepFrames in update.
     */
    private int sleepCounter;
    /**
     * Positive values count down per update; negative values freeze the body.
     */
    private int cooldown;
    private SoftBody parent;
    /**
     * The target fields are set by attach and read only while parent is non-null; targetMode 1
     * links vertices and targetMode 2 follows a parent strip frame.
     */
    private int targetIndex = -1;
    private int targetSlot = -1;
    private int targetWeight;
    private int targetFlags;
    private int targetMode;
    /**
     * Key of the last animate call in this update; while 0 or more the plane-limit pass is
     * skipped, and update resets it to -1 at its end.
     */
    private int pendingOp = -1;
    /**
     * Created lazily by startEffect and reused afterwards.
     */
    private Animator motion;
    /**
     * Renderer layer handle from createLayer; it stays 0 when no renderer or no anchor table was
     * given.
     */
    private int rootIndex;
    private boolean enabled = true;
    /**
     * Added to friction in correctPoint.
     */
    private int frictionBonus;
    private byte[][] impactBuffer;
    private byte[] flags;
    /**
     * These values come from the body's data slots in initialize; a negative table index disables
     * the matching pass in update.
     */
    private int collisionMask;
    private int friction;
    private int sleepThreshold;
    private int sleepFrames;
    private int anchorIndex;
    private int rootVertex;
    private int gravity;
    private int attractIndex;
    private int repelIndex;
    private int ballIndex;
    private int planeIndex;
    /**
     * Four ints per strip: two vertex pairs giving the frame's two axes; strip 0 drives solverA.
     */
    private int[] edgeData;

    public SoftBody(SceneRenderer r, int bodyTable, int model) {
        // meshTable is read from slot 11 of the body's own data.
        SoftBody.this.initialize(r, bodyTable, model, Bits.get(bodyTable, model, 11));
    }

    public final int getMeshId() {
        return SoftBody.this.rootIndex;
    }

    public static int getShiftBits() {
        return SoftBody.shiftBits;
    }

    public SoftBody(SceneRenderer r, int bodyTable, int model, int meshTable) {
        // Unlike the other constructor, meshTable is taken from the argument instead of slot 11.
        SoftBody.this.initialize(r, 510, model, meshTable);
    }

    private void initialize(SceneRenderer r, int bodyTable, int model, int meshTable) {
        SoftBody.this.simulated = true;
        SoftBody.this.bodyTable = bodyTable;
        SoftBody.this.model = model;
        SoftBody.this.meshTable = meshTable;
        // Data slots are read before any vertex work because updateFrame and applyConstraints
        // below depend on edgeData, rootVertex and slot 12.
        SoftBody.this.collisionMask = SoftBody.this.readData(10);
        SoftBody.this.friction = SoftBody.this.readData(6);
        SoftBody.this.sleepThreshold = SoftBody.this.readData(8);
        SoftBody.this.sleepFrames = SoftBody.this.readData(9);
        SoftBody.this.anchorIndex = SoftBody.this.readData(4);
        SoftBody.this.rootVertex = SoftBody.this.readData(1);
        SoftBody.this.gravity = SoftBody.this.readData(5);
        SoftBody.this.readData(7);
        SoftBody.this.attractIndex = SoftBody.this.readData(2);
        SoftBody.this.repelIndex = SoftBody.this.readData(13);
        SoftBody.this.ballIndex = SoftBody.this.readData(14);
        SoftBody.this.planeIndex = SoftBody.this.readData(15);
        // Slot 3 holds a table index whose flat data becomes the strip array.
        SoftBody.this.edgeData = Bits.getData(SoftBody.this.readData(3));
        SoftBody.this.centroid = new Vec3();
        SoftBody.this.prevCentroid = new Vec3();
        SoftBody.this.boundsMin = new Vec3();
        SoftBody.this.boundsMax = new Vec3();
        SoftBody.this.solverA = new Transform2();
        SoftBody.this.solverB = new Transform2();
        // Each vertex record holds x, y and z in components 0 to 2, point flags in 3 and
        // stiffness in 4.
        int k = SoftBody.this.readData(0);
        // One row per vertex; at least one row is needed, as computeBounds divides by the vertex
        // count.
        int v = Bits.rowCount(k);
        SoftBody.this.vertices = new Vec3[v];
        SoftBody.this.prevVertices = new Vec3[v];
        SoftBody.this.vertexStiffness = new int[v];
        SoftBody.this.pointFlags = new int[v];
        for (int i = 0; i < v; ++i) {
            int x = Bits.get(k, i, 0);
            int y = Bits.get(k, i, 1);
            int z = Bits.get(k, i, 2);
            int stiffness = Bits.get(k, i, 4);
            int flag = Bits.get(k, i, 3);
            SoftBody.this.vertices[i] = new Vec3(x, y, z);
            // Starting both arrays equal means the first integration step carries zero movement.
            SoftBody.this.prevVertices[i] = new Vec3(x, y, z);
            SoftBody.this.vertexStiffness[i] = stiffness;
            SoftBody.this.pointFlags[i] = flag;
        }
        // Order matters here. solverA is built from the start vertices, applyConstraints uses it,
        // and solverB copies it. refresh then computes the centroid before prevCentroid copies it,
        // so the first update sees no movement.
        SoftBody.this.updateFrame();
        SoftBody.this.applyConstraints();
        SoftBody.this.solverB.copyFrom(SoftBody.this.solverA);
        SoftBody.this.refresh();
        SoftBody.this.prevCentroid.copyFrom(SoftBody.this.centroid);
        // Bodies start asleep and only move after setActive(true).
        SoftBody.this.active = false;
        SoftBody.this.sleepCounter = 0;
        SoftBody.this.cooldown = 0;
        // Slot 4 is the anchor table; the layer gets one entry per anchor row, matching the parts
        // updateRender writes.
        int i2 = SoftBody.this.readData(4);
        if (r != null && i2 >= 0) {
            SoftBody.this.rootIndex = r.createLayer(Bits.rowCount(i2), 1, 0);
        }
    }

    public final void update() {
        // An inactive body also keeps translated and pendingOp as they are until it next runs a
        // full update.
        if (!SoftBody.this.active) {
            return;
        }
        if (SoftBody.this.hasParent()) {
            // cA and cB start as this body's own root position and previous root position, and tA
            // and tB as identity; the flag branches below overwrite them.
            Vec3 cA = Vec3.obtain();
            Vec3 cB = Vec3.obtain();
            Transform2 tA = Transform2.obtain();
            Transform2 tB = Transform2.obtain();
            SoftBody.this.getPosition(cA);
            SoftBody.this.copyRootPrev(cB);
            tA.copyFrom(Transform2.identity);
            tB.copyFrom(Transform2.identity);
            // A non-negative slot applies that animation key with targetWeight, which also sets
            // pendingOp and so skips the plane-limit pass this update.
            if (SoftBody.this.targetSlot >= 0) {
                SoftBody.this.animate(SoftBody.this.targetSlot, SoftBody.this.targetWeight);
            }
            // Mode 2 takes both frames from the parent's strip whose number is value 4 of the
            // target data.
            if (SoftBody.this.targetMode == 2) {
                int k = Bits.getValue(SoftBody.this.targetIndex, 4);
                SoftBody.this.parent.getStripFrame(k, tA);
                SoftBody.this.parent.getPrevStripFrame(k, tB);
                // Flag 2 takes the position from parent vertex c plus an offset unpacked from
                // value 1, turned by the current and previous frames respectively.
                if ((SoftBody.this.targetFlags & 2) != 0) {
                    int c = Bits.getValue(SoftBody.this.targetIndex, 0);
                    SoftBody.this.parent.copyVertexScaled(c, cA);
                    SoftBody.this.parent.copyPrevVertex(c, cB);
                    Vec3 oA = Vec3.obtain();
                    Vec3 oB = Vec3.obtain();
                    oA.setFromPacked(SoftBody.this.targetIndex, 1);
                    oB.copyFrom(oA);
                    tA.rotate(oA);
                    tB.rotate(oB);
                    cA.add(oA);
                    cB.add(oB);
                    Vec3.release(oB);
                    Vec3.release(oA);
                }
                // Flag 4 composes a fixed rotation from values 5 to 7 onto both frames.
                if ((SoftBody.this.targetFlags & 4) != 0) {
                    Transform2 lR = Transform2.obtain();
                    lR.setIdentity();
                    lR.setRotation(Bits.getValue(SoftBody.this.targetIndex, 5), Bits.getValue(SoftBody.this.targetIndex, 6), Bits.getValue(SoftBody.this.targetIndex, 7));
                    tA.compose(lR);
                    tB.compose(lR);
                    Transform2.release(lR);
                }
                // Without flag 2 the body keeps its own root position and is only re-oriented to
                // the parent's frames.
                SoftBody.this.setTransform(cA, tA, cB, tB);
            }
            Transform2.release(tB);
            Transform2.release(tA);
            Vec3.release(cB);
            Vec3.release(cA);
            // Mode 1 rows hold a parent vertex, an own vertex and a weight s.
            if (SoftBody.this.targetMode == 1) {
                int sC = Bits.rowCount(SoftBody.this.targetIndex);
                for (int i = 0; i < sC; ++i) {
                    int parentVertex = Bits.get(SoftBody.this.targetIndex, i, 0);
                    int ownVertex = Bits.get(SoftBody.this.targetIndex, i, 1);
                    int s = Bits.get(SoftBody.this.targetIndex, i, 2);
                    if ((SoftBody.this.targetFlags & 1) != 0) {
                        // pull both vertices towards each other
                        Vec3 b1 = SoftBody.this.vertices[ownVertex];
                        Vec3 b2 = SoftBody.this.parent.vertices[parentVertex];
                        // The halved gap times s/1024 moves each side. Example: x 2000 and 1000
                        // with s 1024 gives dx 500 and mx 500, so both end at 1500.
                        long dx = b1.x - b2.x >> 1;
                        long dy = b1.y - b2.y >> 1;
                        long dz = b1.z - b2.z >> 1;
                        long mx = dx * s >> 10;
                        long my = dy * s >> 10;
                        long mz = dz * s >> 10;
                        b1.x = (int)((long)b1.x - mx);
                        b1.y = (int)((long)b1.y - my);
                        b1.z = (int)((long)b1.z - mz);
                        b2.x = (int)((long)b2.x + mx);
                        b2.y = (int)((long)b2.y + my);
                        b2.z = (int)((long)b2.z + mz);
                        continue;
                    }
                    // Without flag 1 only this body's vertex is drawn towards the parent's by
                    // weight s.
                    SoftBody.this.vertices[ownVertex].setLerp(SoftBody.this.parent.vertices[parentVertex], s);
                }
            }
        }
        // With no transform this update, orientation and centroid are snapshotted. After refresh,
        // centroid minus prevCentroid is then this update's movement, which the sleep test and
        // getDistance read.
        if (!SoftBody.this.translated) {
            SoftBody.this.solverB.copyFrom(SoftBody.this.solverA);
            SoftBody.this.prevCentroid.copyFrom(SoftBody.this.centroid);
        }
        if (SoftBody.this.motion != null && SoftBody.this.motion.isActive()) {
            SoftBody.this.motion.update();
        }
        // Constraint passes run only when there is no Animator or it reports canStop.
        if (SoftBody.this.motion == null || SoftBody.this.motion.canStop()) {
            // constraint solver iterations
            int it = SoftBody.this.readData(7);
            // Slot 7 gives the number of rounds; 0 or less runs none, though applyConstraints
            // below still runs.
            while (--it >= 0) {
                int key;
                // Rows of four: first vertex, second vertex, a rest value compared against the
                // squared length scaled down by 1024, and a multiplier.
                if ((key = SoftBody.this.attractIndex) >= 0) {
                    Vec3[] pts = SoftBody.this.vertices;
                    int[] st = SoftBody.this.vertexStiffness;
                    int cC = Bits.rowCount(key);
                    int[] dta = Bits.getData(key);
                    int pp = 0;
                    for (int j = 0; j < cC; ++j) {
                        int first = dta[pp];
                        int second = dta[pp + 1];
                        int m2 = dta[pp + 3];
                        long diff = dta[pp + 2];
                        Vec3 v3 = pts[first];
                        Vec3 v4 = pts[second];
                        int s1 = st[first];
                        int s2 = st[second];
                        long dx = v4.x - v3.x;
                        long dy = v4.y - v3.y;
                        long dz = v4.z - v3.z;
                        // Zero at rest, negative when stretched, positive when compressed.
                        // Example: rest 1024 and scaled squared length 3072 give 1048576/4096 -
                        // 512 = -256, so each end moves a quarter of the gap inwards and the gap
                        // halves; at length 0 strength is 512 and each end moves away by half the
                        // gap.
                        int strength = (int)((diff << 10) / ((dx * dx + dy * dy + dz * dz >> 10) + diff)) - 512;
                        // A multiplier of 1024 keeps the full strength.
                        if (m2 != 1024) {
                            strength = strength * m2 >> 10;
                        }
                        if (s1 != s2) {
                            // With unequal stiffness each end moves by its own weight times a
                            // shared unit. Example: s1 1, s2 3, strength -256 give share -64, so
                            // v4 moves three times as far as v3; integer division truncates the
                            // share.
                            int share = strength / (s1 + s2);
                            long mx = dx * share >> 10;
                            long my = dy * share >> 10;
                            long mz = dz * share >> 10;
                            v3.x = (int)((long)v3.x - mx * s1);
                            v3.y = (int)((long)v3.y - my * s1);
                            v3.z = (int)((long)v3.z - mz * s1);
                            v4.x = (int)((long)v4.x + mx * s2);
                            v4.y = (int)((long)v4.y + my * s2);
                            v4.z = (int)((long)v4.z + mz * s2);
                        } else {
                            // Equal stiffness, including both 0, splits the correction evenly
                            // whatever the value.
                            long mx = dx * strength >> 10;
                            long my = dy * strength >> 10;
                            long mz = dz * strength >> 10;
                            v3.x = (int)((long)v3.x - mx);
                            v3.y = (int)((long)v3.y - my);
                            v3.z = (int)((long)v3.z - mz);
                            v4.x = (int)((long)v4.x + mx);
                            v4.y = (int)((long)v4.y + my);
                            v4.z = (int)((long)v4.z + mz);
                        }
                        pp += 4;
                    }
                }
                if ((key = SoftBody.this.repelIndex) >= 0) {
                    // The frame is rebuilt first so the axes reflect the vertices as moved by the
                    // pair pass.
                    SoftBody.this.updateFrame();
                    Transform2 t = SoftBody.this.solverA;
                    Vec3[] pts = SoftBody.this.vertices;
                    int[] st = SoftBody.this.vertexStiffness;
                    int tC = pts.length;
                    int cC = Bits.rowCount(key);
                    int[] data = Bits.getData(key);
                    int ptr = 0;
                    // Rows of four: vertex, axis selector for solverA.getAxis, minimum depth, and
                    // a bit mask of the vertices it is tested against.
                    for (int k2 = 0; k2 < cC; ++k2) {
                        Vec3 axis = t.getAxis(data[ptr + 1]);
                        int idx = data[ptr];
                        Vec3 v3 = pts[idx];
                        long dlt = data[ptr + 2];
                        int m3 = data[ptr + 3];
                        int str = st[idx];
                        int sa = 0;
                        int sd = 0;
                        int nc = 0;
                        int nh = 0;
                        for (int other = 0; other < tC; ++other) {
                            // Java uses only the low five bits of a shift count, so vertex 33
                            // tests the same mask bit as vertex 1.
                            if ((1 << other & m3) == 0) continue;
                            Vec3 v4 = pts[other];
                            int s1 = st[other];
                            long px = v3.x - v4.x;
                            long py = v3.y - v4.y;
                            long pz = v3.z - v4.z;
                            // Depth is the gap along the axis; any masked vertex closer than dlt
                            // is pushed back. Example: dlt 100, depth 40, both stiffness 1 and
                            // axis x 1024 give push 30; the other vertex moves -30 and v3 gathers
                            // +30, restoring a gap of 100.
                            long depth = px * axis.x + py * axis.y + pz * axis.z >> 10;
                            if (depth >= dlt) continue;
                            int push = (int)((dlt - depth) / (str + s1));
                            int mx = axis.x * push >> 10;
                            int my = axis.y * push >> 10;
                            int mz = axis.z * push >> 10;
                            sa += mx;
                            sd += my;
                            nc += mz;
                            v4.x -= mx * s1;
                            v4.y -= my * s1;
                            v4.z -= mz * s1;
                            ++nh;
                        }
                        if (nh > 0) {
                            // v3 moves by the average of its gathered pushes times its own
                            // stiffness.
                            v3.addComponents(sa * str / nh, sd * str / nh, nc * str / nh);
                        }
                        ptr += 4;
                    }
                }
                if ((key = SoftBody.this.ballIndex) >= 0) {
                    Vec3[] pts = SoftBody.this.vertices;
                    int tC = pts.length;
                    int oC = Bits.rowCount(key);
                    int[] ofs = Bits.getData(key);
                    int ptr = 0;
                    for (int k3 = 0; k3 < oC; ++k3) {
                        // Rows of six: a direction, a target dot value, a gain over 1024 and a
                        // vertex mask; each masked vertex moves along the direction by the gap
                        // between target and its dot product, on either side.
                        int nx = ofs[ptr + 0];
                        int ny = ofs[ptr + 1];
                        int nz = ofs[ptr + 2];
                        int diff = ofs[ptr + 3];
                        int x1 = ofs[ptr + 4];
                        int mS = ofs[ptr + 5];
                        for (int i4 = 0; i4 < tC; ++i4) {
                            if ((mS & 1 << i4) == 0) continue;
                            Vec3 v2 = pts[i4];
                            int s = (diff - v2.dotComponents(nx, ny, nz)) * x1 >> 10;
                            v2.addComponents(nx * s >> 10, ny * s >> 10, nz * s >> 10);
                        }
                        ptr += 6;
                    }
                }
                // Rows of five: strip number, two vertices and a table of directions; a direction
                // acts only when its dot product with the pair's difference, taken in the strip
                // frame, is negative, and then moves the two vertices apart along it by their
                // stiffness shares.
                if ((key = SoftBody.this.planeIndex) >= 0 && SoftBody.this.pendingOp < 0) {
                    Vec3 np = Vec3.obtain();
                    Vec3 pt = Vec3.obtain();
                    int pC = Bits.rowCount(key);
                    int[] pp = Bits.getData(key);
                    Transform2 t = Transform2.obtain();
                    int[] st = SoftBody.this.vertexStiffness;
                    Vec3[] pts = SoftBody.this.vertices;
                    int pk = 0;
                    for (int p = 0; p < pC; ++p) {
                        SoftBody.this.getStripFrame(pp[pk + 0], t);
                        int pv1 = pp[pk + 1];
                        int pv2 = pp[pk + 2];
                        Vec3 a = pts[pv1];
                        Vec3 b = pts[pv2];
                        int s1 = st[pv1];
                        int s2 = st[pv2];
                        np.setDifference(b, a);
                        int pd = pp[pk + 3];
                        int[] ed = Bits.getData(pd);
                        int ec = Bits.rowCount(pd);
                        int es = Bits.columnCount(pd);
                        int ep = 0;
                        for (int e = 0; e < ec; ++e) {
                            pt.readFrom(ed, ep);
                            t.rotate(pt);
                            int lm = pt.dot(np) / (s1 + s2);
                            if (lm < 0) {
                                pt.scale(lm);
                                b.subtractComponents(pt.x * s2, pt.y * s2, pt.z * s2);
                                a.addComponents(pt.x * s1, pt.y * s1, pt.z * s1);
                            }
                            ep += es;
                        }
                        pk += 5;
                    }
                    Transform2.release(t);
                    Vec3.release(pt);
                    Vec3.release(np);
                }
                // Called after each round, once all passes of that round have moved the vertices.
                if (listener != null) {
                    listener.onCollide(this, SoftBody.this.vertices, SoftBody.this.prevVertices, SoftBody.this.pointFlags);
                }
            }
            // Derived vertices are recomputed from the corrected positions before integration.
            SoftBody.this.applyConstraints();
        }
        if (listener != null) {
            // Runs before integration, while centroid and prevCentroid still hold their values
            // from before this update's integration.
            listener.onPreStep(this);
        }
        Vec3[] pts = SoftBody.this.vertices;
        Vec3[] rsv = SoftBody.this.prevVertices;
        // Gravity scales with the square of timeScale/1024. Example: gravity 100 with
        // timeScale 1500 gives 100*1500>>10 = 146, then 146*1500>>10 = 213.
        int k = SoftBody.this.gravity * timeScale >> 10;
        k = k * timeScale >> 10;
        int tC = pts.length;
        // When setTransform ran this update, prevVertices already hold the pose it set, so no
        // movement is carried over and only gravity is applied.
        if (SoftBody.this.translated) {
            for (int i = 0; i < tC; ++i) {
                pts[i].y -= k;
            }
        } else {
            // carry the last movement forward and apply the downward pull
            int[] st = SoftBody.this.vertexStiffness;
            for (int l8 = 0; l8 < tC; ++l8) {
                Vec3 v1 = pts[l8];
                Vec3 v2 = rsv[l8];
                int s1 = st[l8];
                // Each position advances by its last movement and y drops by k, and prevVertices
                // becomes the previous position. A stiffness of 0 or less pins the vertex: it only
                // resynchronises its previous position.
                if (s1 > 0) {
                    int cx = v1.x - v2.x;
                    int cy = v1.y - v2.y;
                    int cz = v1.z - v2.z;
                    int cw = cy - k;
                    v2.x = v1.x;
                    v2.y = v1.y;
                    v2.z = v1.z;
                    v1.x += cx;
                    v1.y += cw;
                    v1.z += cz;
                    continue;
                }
                v2.copyFrom(v1);
            }
        }
        // The frame and the centroid and bounds now follow the integrated positions; refresh also
        // reapplies the derived vertices.
        SoftBody.this.updateFrame();
        SoftBody.this.refresh();
        // A positive cooldown counts down by one per update. A negative one freezes the body and
        // raises onActorLost on every update while it stays negative.
        if (SoftBody.this.cooldown > 0) {
            --SoftBody.this.cooldown;
        } else if (SoftBody.this.cooldown < 0) {
            SoftBody.this.frozen = true;
            if (listener != null) {
                listener.onActorLost(this);
            }
        }
        if (SoftBody.this.hasParent()) {
            // A child's awake state follows its parent every update; the sleep test runs only for
            // simulated bodies without a parent.
            SoftBody.this.setActive(SoftBody.this.parent.active);
        } else if (SoftBody.this.simulated) {
            // put the body to rest once it has barely moved for enough frames
            int pc;
            // A sleepThreshold of 0 or less disables sleeping. Movement at or above sleepThreshold
            // (a squared distance) lowers the counter by one, while any still update raises it.
            // Intermittent jitter can therefore still put the body to sleep once the counter
            // passes sleepFrames. A negative distanceSquared result counts as movement.
            if (SoftBody.this.active && (pc = SoftBody.this.sleepThreshold) > 0) {
                int l9 = Vec3.distanceSquared(SoftBody.this.centroid, SoftBody.this.prevCentroid);
                if (!SoftBody.this.centroid.isEqualTo(SoftBody.this.prevCentroid) && (l9 < 0 || l9 >= pc)) {
                    if (SoftBody.this.sleepCounter > 0) {
                        --SoftBody.this.sleepCounter;
                    }
                } else {
                    SoftBody.this.sleepCounter++;
                    // Example: with sleepFrames 30 the body sleeps when the counter reaches 31,
                    // counting net still updates.
                    if (SoftBody.this.sleepCounter > SoftBody.this.sleepFrames) {
                        SoftBody.this.setActive(false);
                        if (listener != null) {
                            listener.onActorLost(this);
                        }
                    }
                }
            }
        }
        // Cleared so the next update snapshots the frame and centroid again and runs normal
        // integration.
        SoftBody.this.translated = false;
        SoftBody.this.pendingOp = -1;
    }

    public final int getPointCount() {
        return SoftBody.this.vertices.length;
    }

    public static void setBlendScale(int s) {
        // Applies to every body, including the blended positions used by strip frames and
        // rendering.
        SoftBody.blendScale = s;
    }

    public final void attach(SoftBody parent, int key, int slot, int weight, int mode, int flags) {
        // The awake state is left alone here; update then copies the parent's state every step. A
        // negative slot disables the per-update animation.
        SoftBody.this.parent = parent;
        SoftBody.this.targetIndex = key;
        SoftBody.this.targetSlot = slot;
        SoftBody.this.targetWeight = weight;
        SoftBody.this.targetMode = mode;
        SoftBody.this.targetFlags = flags;
    }

    public final void detach() {
        // targetWeight and targetMode stay set but are only read while a parent is attached.
        SoftBody.this.parent = null;
        SoftBody.this.targetSlot = -1;
        SoftBody.this.targetIndex = -1;
        SoftBody.this.targetFlags = 0;
    }

    public final void startEffect(int id) {
        if (SoftBody.this.motion == null) {
            // The same Animator is reused for later effects.
            SoftBody.this.motion = new Animator(this);
        }
        SoftBody.this.motion.start(id);
    }

    public final void applyForceFrom(SoftBody src, int scale) {
        // Vertices are taken relative to this body's own centroid, then the current ones are
        // placed with src's current frame at src's centroid and the previous ones with src's
        // previous frame at cA, a point between src's centroid and previous centroid chosen by
        // scale. This body's centroid and frames are not updated here.
        Vec3 cA = Vec3.obtain();
        cA.setInterpolated(src.centroid, src.prevCentroid, scale);
        Vec3 cB = src.centroid;
        Transform2 tA = src.solverA;
        Transform2 tB = src.solverB;
        int tC = SoftBody.this.vertices.length;
        for (int i = 0; i < tC; ++i) {
            Vec3 v1 = SoftBody.this.vertices[i];
            Vec3 v2 = SoftBody.this.prevVertices[i];
            v1.subtract(SoftBody.this.centroid);
            v2.copyFrom(v1);
            tA.rotate(v1);
            v1.add(cB);
            tB.rotate(v2);
            v2.add(cA);
        }
        Vec3.release(cA);
    }

    public final void bind(SoftBody src, int limit) {
        Vec3 delta = Vec3.obtain();
        // The source's last centroid movement, clamped to limit unless limit is negative.
        delta.setDifference(src.centroid, src.prevCentroid);
        if (limit >= 0 && delta.length() > limit) {
            delta.setLength(limit);
        }
        Vec3 v = Vec3.obtain();
        v.copyFrom(delta);
        v.scale(1024);
        v.scale(timeScale);
        // Only current positions move, so the next integration carries the shift on as velocity;
        // refresh then recomputes the centroid.
        Vec3[] pts = SoftBody.this.vertices;
        int i = pts.length;
        while (--i >= 0) {
            pts[i].add(v);
        }
        Vec3.release(v);
        SoftBody.this.refresh();
        Vec3.release(delta);
    }

    public final void place(Vec3 pos, Transform2 rot) {
        // The same pose for both arrays gives zero movement, and clearing translated lets the next
        // update run normal integration and snapshots.
        SoftBody.this.setTransform(pos, rot, pos, rot);
        SoftBody.this.translated = false;
    }

    public final void setTransform(Vec3 nA, Transform2 tA, Vec3 nB, Transform2 tB) {
        Transform2 t = SoftBody.this.solverA;
        Vec3[] pts = SoftBody.this.vertices;
        Vec3[] rsv = SoftBody.this.prevVertices;
        int tC = pts.length;
        Vec3 c = SoftBody.this.centroid;
        // Each vertex is made relative to the centroid and taken through the current frame's
        // toLocal, then placed with tA at nA as current and with tB at nB as previous.
        for (int i = 0; i < tC; ++i) {
            Vec3 v1 = pts[i];
            Vec3 v2 = rsv[i];
            v1.subtract(c);
            t.toLocal(v1);
            v2.copyFrom(v1);
            tA.rotate(v1);
            v1.add(nA);
            tB.rotate(v2);
            v2.add(nB);
        }
        SoftBody.this.solverA.copyFrom(tA);
        // prevCentroid and solverB take the previous pose, and computeBounds derives the new
        // centroid from the moved vertices.
        SoftBody.this.prevCentroid.copyFrom(nB);
        SoftBody.this.solverB.copyFrom(tB);
        SoftBody.this.computeBounds();
        // Tells update to keep these previous values and apply only gravity this step.
        SoftBody.this.translated = true;
    }

    public final void setOrientation(Transform2 t) {
        // Only current positions are turned; prevVertices and solverA are unchanged, so the next
        // integration treats the rotation as movement.
        Transform2 lt = SoftBody.this.solverA;
        Vec3[] pts = SoftBody.this.vertices;
        int tC = pts.length;
        Vec3 c = SoftBody.this.centroid;
        for (int i = 0; i < tC; ++i) {
            Vec3 p = pts[i];
            p.subtract(c);
            lt.toLocal(p);
            t.rotateAround(p, c);
        }
    }

    private void refresh() {
        // Derived vertices are placed first so the centroid and bounds include them.
        SoftBody.this.applyConstraints();
        SoftBody.this.computeBounds();
    }

    private void computeBounds() {
        // Long sums keep large coordinates from overflowing before the division.
        long sumX = 0L;
        long sumY = 0L;
        long sumZ = 0L;
        Vec3[] pts = SoftBody.this.vertices;
        int count = pts.length;
        int i2 = count;
        Vec3 c = SoftBody.this.centroid;
        while (--i2 >= 0) {
            Vec3 v = pts[i2];
            sumX += (long)v.x;
            sumY += (long)v.y;
            sumZ += (long)v.z;
        }
        c.x = (int)(sumX / count);
        c.y = (int)(sumY / count);
        c.z = (int)(sumZ / count);
        SoftBody t = SoftBody.this;
        Vec3[] pts2 = SoftBody.this.vertices;
        Vec3 mn = t.boundsMin;
        Vec3 mx = t.boundsMax;
        // The limits start at the extreme int values so the first vertex sets both.
        mn.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        mx.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        long cx = t.centroid.x;
        long cy = t.centroid.y;
        long cz = t.centroid.z;
        int k = pts2.length;
        long l3 = Integer.MIN_VALUE;
        int minX = mn.x;
        int minY = mn.y;
        int minZ = mn.z;
        int maxX = mx.x;
        int maxY = mx.y;
        int maxZ = mx.z;
        while (--k >= 0) {
            Vec3 v = pts2[k];
            int x = v.x;
            int y = v.y;
            int z = v.z;
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (z < minZ) {
                minZ = z;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y > maxY) {
                maxY = y;
            }
            if (z > maxZ) {
                maxZ = z;
            }
            long ddx = x - cx;
            long ddy = y - cy;
            long ddz = z - cz;
            // Example: a vertex 2048 from the centroid along x gives 2048*2048>>10 = 4096.
            long dist = (ddx * ddx + ddy * ddy + ddz * ddz) >> 10;
            if (dist <= l3) continue;
            l3 = dist;
        }
        mn.set(minX, minY, minZ);
        mx.set(maxX, maxY, maxZ);
        t.boundingRadius = (int)l3;
    }

    public final void setActive(boolean a) {
        // A frozen body stays inactive, but a wake request still resets sleepCounter.
        SoftBody.this.active = a && !SoftBody.this.frozen;
        if (a) {
            SoftBody.this.sleepCounter = 0;
        }
    }

    public final void stop() {
        // Only sets the flag; update stops once the body is made inactive, as setActive refuses to
        // wake it.
        SoftBody.this.frozen = true;
    }

    public final void setSimulated(boolean s) {
        SoftBody.this.simulated = s;
    }

    public final void setFrictionBonus(int p) {
        SoftBody.this.frictionBonus = p;
    }

    public final boolean isAwake() {
        return SoftBody.this.active;
    }

    public final boolean isVisible() {
        return SoftBody.this.enabled;
    }

    public final boolean isFrozen() {
        return SoftBody.this.frozen;
    }

    public final boolean hasParent() {
        return SoftBody.this.parent != null;
    }

    public final SoftBody getParent() {
        return SoftBody.this.parent;
    }

    public final void getPosition(Vec3 o) {
        // The root vertex position, blended by blendScale.
        SoftBody.this.copyVertexScaled(SoftBody.this.rootVertex, o);
    }

    public final void getPoint(int i, Vec3 o) {
        o.copyFrom(SoftBody.this.vertices[i]);
    }

    public final void copyVertexScaled(int i, Vec3 o) {
        // At 1024 this copies exactly; other values blend previous and current through
        // setInterpolated.
        if (blendScale == 1024) {
            o.copyFrom(SoftBody.this.vertices[i]);
        } else {
            o.setInterpolated(SoftBody.this.prevVertices[i], SoftBody.this.vertices[i], blendScale);
        }
    }

    public final void getImpactPoint(int i, Vec3 o) {
        // The blended vertex converted to view units.
        SoftBody.this.copyVertexScaled(i, o);
        o.shiftRight(shiftBits);
    }

    public final void copyPrevVertex(int i, Vec3 o) {
        o.copyFrom(SoftBody.this.prevVertices[i]);
    }

    public final void copyRootPrev(Vec3 o) {
        SoftBody.this.copyPrevVertex(SoftBody.this.rootVertex, o);
    }

    public final Vec3 getCentroid() {
        return SoftBody.this.centroid;
    }

    public final int getBoundingRadius() {
        return SoftBody.this.boundingRadius;
    }

    public final int getScaledRadius() {
        // Example: with shiftBits 5 the squared-scale radius is shifted right by 10.
        return SoftBody.this.boundingRadius >> (shiftBits << 1);
    }

    public final void getCenter(Vec3 o) {
        // The centroid in view units, unblended.
        o.copyFrom(SoftBody.this.centroid);
        o.shiftRight(shiftBits);
    }

    public final void getAnchor(int i, Vec3 o) {
        SoftBody.this.copyVertexScaled(i, o);
        o.shiftRight(shiftBits);
    }

    public final void getViewPoint(Vec3 o) {
        SoftBody.this.getPosition(o);
        o.shiftRight(shiftBits);
    }

    public final Transform2 getSolver() {
        return SoftBody.this.solverA;
    }

    public final int[] getPointFlags() {
        return SoftBody.this.pointFlags;
    }

    public static void setListener(GameLevel gl) {
        // One listener serves every body.
        SoftBody.listener = gl;
    }

    public static void setShiftBits(int bits) {
        SoftBody.shiftBits = 5;
    }

    public static void setTimeScale(int scale) {
        SoftBody.timeScale = 1500;
    }

    /**
     * Gravity is per body (data slot 5, see update), so no shared pull exists and animation keys
     * get no offset from it.
     */
    public static Vec3 getGravity() {
        // Always the shared zero vector.
        return Vec3.zero;
    }

    public final void translate(int dx, int dy, int dz) {
        // Both arrays and both centroids move together, so integration and the sleep test see no
        // movement; boundsMin and boundsMax keep their old values until the next computeBounds.
        Vec3[] pts = SoftBody.this.vertices;
        Vec3[] rsv = SoftBody.this.prevVertices;
        int i = pts.length;
        while (--i >= 0) {
            Vec3 pt = pts[i];
            pt.x += dx;
            pt.y += dy;
            pt.z += dz;
            Vec3 rst = rsv[i];
            rst.x += dx;
            rst.y += dy;
            rst.z += dz;
        }
        SoftBody.this.prevCentroid.addComponents(dx, dy, dz);
        SoftBody.this.centroid.addComponents(dx, dy, dz);
    }

    public final void moveTo(int x, int y, int z) {
        // Slot 1 is the root vertex, which ends exactly at the given point.
        Vec3 pt = SoftBody.this.vertices[SoftBody.this.readData(1)];
        SoftBody.this.translate(x - pt.x, y - pt.y, z - pt.z);
    }

    public final void setPosition(Vec3 p) {
        SoftBody.this.moveTo(p.x, p.y, p.z);
    }

    public final void moveCenterTo(Vec3 target) {
        // Moves the whole body so its centroid lands on the target.
        SoftBody.this.translate(target.x - SoftBody.this.centroid.x, target.y - SoftBody.this.centroid.y, target.z - SoftBody.this.centroid.z);
    }

    public final void applyOffset(int dx, int dy, int dz) {
        Vec3[] pts;
        int i = (pts = SoftBody.this.vertices).length;
        // Example: dx 100 with timeScale 1500 gives 146. Only current positions move, so
        // integration turns the offset into velocity.
        int dxs = dx * timeScale >> 10;
        int dys = dy * timeScale >> 10;
        int dzs = dz * timeScale >> 10;
        while (--i >= 0) {
            Vec3 v = pts[i];
            v.x += dxs;
            v.y += dys;
            v.z += dzs;
        }
        SoftBody.this.refresh();
    }

    public final void applyForce(int i, Vec3 force) {
        // Adds the force, scaled by timeScale, to one current position; no refresh follows, so the
        // centroid updates later.
        Vec3 tmp = Vec3.obtain();
        tmp.copyFrom(force);
        tmp.scale(timeScale);
        SoftBody.this.vertices[i].add(tmp);
        Vec3.release(tmp);
    }

    public final void correctPoint(int i, Vec3 factors) {
        Vec3 v = SoftBody.this.vertices[i];
        Vec3 prev = SoftBody.this.prevVertices[i];
        // Removes part of the vertex's last movement per axis. Example: movement x 200, factor x
        // 1024 and strength 512 remove 100.
        int strength = SoftBody.this.friction + SoftBody.this.frictionBonus;
        int vx = v.x - prev.x;
        int vy = v.y - prev.y;
        int vz = v.z - prev.z;
        int fx = vx * factors.x >> 10;
        int fy = vy * factors.y >> 10;
        int fz = vz * factors.z >> 10;
        v.x -= fx * strength >> 10;
        v.y -= fy * strength >> 10;
        v.z -= fz * strength >> 10;
    }

    public final void animate(int key, int blend) {
        // Recording the key disables the plane-limit pass for the rest of this update.
        SoftBody.this.pendingOp = key;
        Vec3[] pts = SoftBody.this.vertices;
        // rootPos is a live reference, so if the root vertex is itself in the table, later rows
        // use its moved position.
        Vec3 rootPos = pts[SoftBody.this.rootVertex];
        Transform2 t = SoftBody.this.solverA;
        Vec3 tmp = Vec3.obtain();
        int k = Bits.rowCount(key);
        int[] data = Bits.getData(key);
        int p = 0;
        // Rows of four: vertex index and a local offset passed through solverA.toLocal and added
        // to the root position; blend weights the move from the current position.
        for (int i = 0; i < k; ++i) {
            int idx = data[p + 0];
            tmp.x = data[p + 1];
            tmp.y = data[p + 2];
            tmp.z = data[p + 3];
            t.toLocal(tmp);
            tmp.add(rootPos);
            Vec3 v = pts[idx];
            v.setLerp(tmp, blend);
            p += 4;
        }
        Vec3.release(tmp);
        SoftBody.this.updateFrame();
        SoftBody.this.applyConstraints();
    }

    public final void animate(int key0, int key1, int t, int blend) {
        // Both keys must have the same layout and at least as many rows as key0; vertex indexes
        // come from key0 only.
        SoftBody.this.pendingOp = key0;
        Vec3[] pts = SoftBody.this.vertices;
        Vec3 rootPos = pts[SoftBody.this.rootVertex];
        Transform2 tr = SoftBody.this.solverA;
        Vec3 t0 = Vec3.obtain();
        Vec3 t1 = Vec3.obtain();
        int k = Bits.rowCount(key0);
        int[] k0 = Bits.getData(key0);
        int[] k1 = Bits.getData(key1);
        int p = 0;
        for (int i = 0; i < k; ++i) {
            int idx = k0[p + 0];
            t0.x = k0[p + 1];
            t0.y = k0[p + 2];
            t0.z = k0[p + 3];
            t1.x = k1[p + 1];
            t1.y = k1[p + 2];
            t1.z = k1[p + 3];
            tr.toLocal(t0);
            tr.toLocal(t1);
            t0.add(rootPos);
            t1.add(rootPos);
            // t blends key0 towards key1, then blend moves the vertex towards that target.
            t0.setLerp(t1, t);
            Vec3 v = pts[idx];
            v.setLerp(t0, blend);
            p += 4;
        }
        Vec3.release(t1);
        Vec3.release(t0);
        SoftBody.this.updateFrame();
        SoftBody.this.applyConstraints();
    }

    public final void shake(int factor) {
        Vec3[] pts = SoftBody.this.vertices;
        Vec3 rootPos = pts[SoftBody.this.rootVertex];
        int sC = pts.length;
        // Slot 0 holds the rest positions read in initialize; each vertex is drawn towards its
        // rest offset from the root with a fixed weight of 64, and derived vertices are not
        // reapplied.
        int key = Bits.get(SoftBody.this.bodyTable, SoftBody.this.model, 0);
        Vec3 tmp = Vec3.obtain();
        for (int i = 0; i < sC; ++i) {
            tmp.readRow(key, i, 0);
            tmp.add(rootPos);
            pts[i].setLerp(tmp, 64);
        }
        Vec3.release(tmp);
        SoftBody.this.updateFrame();
    }

    public final boolean collide(SoftBody other, int impulse, int mode) {
        // The squared distance between centroids is tested against the sum of the two
        // squared-scale radii.
        long totalRadius = SoftBody.this.boundingRadius + other.boundingRadius;
        Vec3 dlt = Vec3.obtain();
        dlt.setDifference(other.centroid, SoftBody.this.centroid);
        long dist = dlt.lengthSquared();
        // Coinciding centroids or no overlap report no contact and move nothing.
        if (dist <= 0L || dist >= totalRadius) {
            Vec3.release(dlt);
            return false;
        }
        // The same falloff as the pair constraint. Example: radii sum 1000 and distance 500 give
        // 1024000/1500 - 512 = 170, then scaled by impulse/1024.
        long mult = ((totalRadius << 10) / (dist + totalRadius) - 512L) * impulse >> 10;
        // Mode 1 always wakes the other body; mode 2 wakes it only when its centroid is higher on
        // y.
        if (mode == 1) {
            other.setActive(true);
        } else if (mode == 2 && other.centroid.y > SoftBody.this.centroid.y) {
            other.setActive(true);
        }
        if (other.active) {
            dlt.scale((int)mult);
            other.applyOffset(dlt.x, dlt.y, dlt.z);
            // The negative factor reverses the offset, so this body is pushed the opposite way.
            dlt.scale(-1024);
            SoftBody.this.applyOffset(dlt.x, dlt.y, dlt.z);
        } else {
            // An inactive other body is not moved, and this body takes a doubled reversed push
            // instead.
            dlt.scale(-2 * (int)mult);
            SoftBody.this.applyOffset(dlt.x, dlt.y, dlt.z);
        }
        Vec3.release(dlt);
        return true;
    }

    private void applyConstraints() {
        int idx;
        // Slot 12 holds rows of five: target vertex, mode and three values; a negative index means
        // no derived vertices.
        if ((idx = SoftBody.this.readData(12)) < 0) {
            return;
        }
        Vec3 r = Vec3.obtain();
        // The root position is read once, so a row that moves the root does not affect later mode
        // 1 rows.
        SoftBody.this.getPosition(r);
        Vec3[] pts = SoftBody.this.vertices;
        int k = Bits.rowCount(idx);
        int[] data = Bits.getData(idx);
        int p = 0;
        for (int i = 0; i < k; ++i) {
            Vec3 v = pts[data[p + 0]];
            int mode = data[p + 1];
            if (mode == 0) {
                // Mode 0 sets the vertex between two other vertices by weight; mode 1 places a
                // fixed offset turned by solverA around the root; other modes are ignored.
                v.setInterpolated(pts[data[p + 2]], pts[data[p + 3]], data[p + 4]);
            } else if (mode == 1) {
                v.set(data[p + 2], data[p + 3], data[p + 4]);
                SoftBody.this.solverA.rotateAround(v, r);
            }
            p += 5;
        }
        Vec3.release(r);
    }

    private static Vec3 presetAxis(int idx) {
        // Selectors -1 to -6 give the plus and minus unit axes; any other value gives null.
        switch (idx) {
            case -6: {
                return Vec3.negUnitZ;
            }
            case -5: {
                return Vec3.negUnitY;
            }
            case -4: {
                return Vec3.negUnitX;
            }
            case -3: {
                return Vec3.unitZ;
            }
            case -2: {
                return Vec3.unitY;
            }
            case -1: {
                return Vec3.unitX;
            }
        }
        return null;
    }

    /**
     * edgeData holds four ints per strip, and a negative second index picks a preset axis instead
     * of a vertex. This method uses blended positions while getPrevStripFrame uses previous ones,
     * so the pair yields the current and previous frames.
     */
    private void getStripFrame(int strip, Transform2 t) {
        int[] ed = SoftBody.this.edgeData;
        // Four ints per strip, so strip n starts at index 4n.
        int p = strip << 2;
        int a0 = ed[p + 0];
        int a1 = ed[p + 1];
        int b0 = ed[p + 2];
        int b1 = ed[p + 3];
        Vec3 t0 = Vec3.obtain();
        Vec3 t1 = Vec3.obtain();
        if (a1 >= 0) {
            SoftBody.this.copyVertexScaled(a0, t0);
            SoftBody.this.copyVertexScaled(a1, t1);
            t.limitA.apply(t1, t0);
        } else {
            t.limitA.setAxis(SoftBody.presetAxis(a1));
        }
        if (b1 >= 0) {
            SoftBody.this.copyVertexScaled(b0, t0);
            SoftBody.this.copyVertexScaled(b1, t1);
            t.limitB.apply(t1, t0);
        } else {
            t.limitB.setAxis(SoftBody.presetAxis(b1));
        }
        // Any exception from recompute is caught and ignored, and the temporary vectors are still
        // released.
        try {
            t.recompute();
        }
        catch (Exception ex) {
        }
        Vec3.release(t1);
        Vec3.release(t0);
    }

    private void getPrevStripFrame(int strip, Transform2 t) {
        int[] ed = SoftBody.this.edgeData;
        int p = strip << 2;
        int a0 = ed[p + 0];
        int a1 = ed[p + 1];
        int b0 = ed[p + 2];
        int b1 = ed[p + 3];
        if (a1 >= 0) {
            // Raw previous positions are used with no blendScale mixing, in the same pair order as
            // the current frame.
            t.limitA.apply(SoftBody.this.prevVertices[a1], SoftBody.this.prevVertices[a0]);
        } else {
            t.limitA.setAxis(SoftBody.presetAxis(a1));
        }
        if (b1 >= 0) {
            t.limitB.apply(SoftBody.this.prevVertices[b1], SoftBody.this.prevVertices[b0]);
        } else {
            t.limitB.setAxis(SoftBody.presetAxis(b1));
        }
        try {
            t.recompute();
        }
        catch (Exception ex) {
        }
    }

    private void updateFrame() {
        // Only strip 0 is used, from raw current positions without blending, and the result goes
        // into solverA.
        Transform2 t = SoftBody.this.solverA;
        int[] ed = SoftBody.this.edgeData;
        int a0 = ed[0];
        int a1 = ed[1];
        int b0 = ed[2];
        int b1 = ed[3];
        Vec3[] pts = SoftBody.this.vertices;
        if (a1 >= 0) {
            t.limitA.apply(pts[a1], pts[a0]);
        } else {
            t.limitA.setAxis(SoftBody.presetAxis(a1));
        }
        if (b1 >= 0) {
            t.limitB.apply(pts[b1], pts[b0]);
        } else {
            t.limitB.setAxis(SoftBody.presetAxis(b1));
        }
        try {
            t.recompute();
        }
        catch (Exception ex) {
        }
    }

    public final void setCooldown(int ticks) {
        SoftBody.this.cooldown = 10;
    }

    public final int getDistance() {
        Vec3 tmp = Vec3.obtain();
        // The length of the centroid's movement in the last update, in raw units.
        tmp.setDifference(SoftBody.this.centroid, SoftBody.this.prevCentroid);
        int r = tmp.length();
        Vec3.release(tmp);
        return r;
    }

    public final int getImpactForce() {
        int cC = SoftBody.this.vertices.length;
        if (cC == 0) {
            return 0;
        }
        Vec3 o = Vec3.obtain();
        long l = 0L;
        Vec3[] pts = SoftBody.this.vertices;
        Vec3[] rst = SoftBody.this.prevVertices;
        // Per-vertex squared movements are summed in a long, then cast to int before sqrtScaled
        // and averaged over the vertex count; no vertices gives 0.
        for (int i = 0; i < cC; ++i) {
            o.setDifference(pts[i], rst[i]);
            l += (long)o.lengthSquared();
        }
        Vec3.release(o);
        return GameScreen2.sqrtScaled((int)l) / cC;
    }

    public final void getCentroidDelta(Vec3 o) {
        o.setDifference(SoftBody.this.centroid, SoftBody.this.prevCentroid);
    }

    public final void getVertexDelta(int i, Vec3 o) {
        o.setDifference(SoftBody.this.vertices[i], SoftBody.this.prevVertices[i]);
    }

    /**
     * The root vertex's last movement, in raw units. Unlike the centroid delta it is not zero
     * inside the solver callbacks, where the centroid has not been recomputed yet.
     */
    public final void getImpulse(Vec3 o) {
        SoftBody.this.getVertexDelta(SoftBody.this.rootVertex, o);
    }

    public final void getViewVelocity(Vec3 o) {
        SoftBody.this.getCentroidDelta(o);
        o.shiftRight(shiftBits);
    }

    public final void getPointVelocity(int i, Vec3 o) {
        SoftBody.this.getVertexDelta(i, o);
        o.shiftRight(shiftBits);
    }

    private int readData(int slot) {
        // Reads the given slot from this body's row of its table.
        return Bits.get(SoftBody.this.bodyTable, SoftBody.this.model, slot);
    }

    public final void setVisible(boolean e) {
        SoftBody.this.enabled = e;
    }

    public final void updateRender(SceneRenderer r, boolean forceVisible) {
        // A disabled body is hidden without culling or part updates.
        if (!SoftBody.this.enabled) {
            r.setEntryVisible(SoftBody.this.rootIndex, false);
            return;
        }
        Vec3 cP = Vec3.obtain();
        SoftBody.this.getCenter(cP);
        int scaled = SoftBody.this.getScaledRadius();
        // A clip mask of -128 counts as outside the view; forceVisible overrides the culling.
        boolean vis = r.cameraController.computeClipMask(cP, scaled, Transform2.identity, Vec3.zero) != -128;
        if (!vis && !forceVisible) {
            r.setEntryVisible(SoftBody.this.rootIndex, false);
        } else {
            r.setEntryVisible(SoftBody.this.rootIndex, true);
            // Part transforms are written only while awake or forced, so a sleeping visible body
            // keeps its last transforms.
            if (SoftBody.this.active || forceVisible) {
                int i;
                // Anchor rows of three: part id looked up in meshTable, a vertex for the position
                // and a strip for the frame.
                int cC = Bits.rowCount(SoftBody.this.anchorIndex);
                int[] parts = Bits.getData(SoftBody.this.anchorIndex);
                Transform2 lR = Transform2.obtain();
                for (int i2 = i = 0; i2 < cC; ++i2) {
                    int partId = parts[i + 0];
                    int meshId = Bits.getValue(SoftBody.this.meshTable, partId);
                    SoftBody.this.copyVertexScaled(parts[i + 1], cP);
                    SoftBody.this.getStripFrame(parts[i + 2], lR);
                    if (listener != null) {
                        // The listener gets the raw blended position before it is shifted into
                        // view units.
                        listener.onAnimate(this, i2, cP, lR);
                    }
                    r.setMesh(SoftBody.this.rootIndex, i2, meshId);
                    cP.shiftRight(shiftBits);
                    r.setTransform(SoftBody.this.rootIndex, i2, lR, cP);
                    i += 3;
                }
                Transform2.release(lR);
            }
        }
        Vec3.release(cP);
    }

    public final void allocImpactBuffer(int n) {
        // A single row with one byte per vertex.
        SoftBody.this.impactBuffer = new byte[1][SoftBody.this.vertices.length];
    }

    public final byte[] getImpactBuffer(int n) {
        // Returns the row made by allocImpactBuffer, which must have been called first.
        return SoftBody.this.impactBuffer[0];
    }

    public final byte[] allocFlags(int type) {
        // Each call replaces the previous array with a new nine-byte one.
        SoftBody.this.flags = new byte[9];
        return SoftBody.this.flags;
    }

    public final byte[] getFlags() {
        return SoftBody.this.flags;
    }

    public final int getCollisionMask() {
        return SoftBody.this.collisionMask;
    }

    public final int getModel() {
        return SoftBody.this.model;
    }
}
