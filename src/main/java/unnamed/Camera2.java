/*
 * Fixed-point camera, with 1024 as one unit, that builds six clipping planes and projects points
 * to the screen. setViewport derives the half extents, pixel scales and view-space plane normals.
 * updateFrustum turns them into world planes plus a bounding sphere, which computeClipMask tests
 * against. updateTransform caches a matrix, eye and screen origin in an object's local frame for
 * projectPoint. So setViewport runs first, updateFrustum before computeClipMask, and
 * updateTransform before projectPoint.
 */
package unnamed;

public final class Camera2
{

    private Vec3 position;

    private Transform2 rotation;
    private Vec3 offset;
    private Transform2 tempTransform;
    private Vec3 projected;
    private Vec3 axisX;
    private Vec3 axisY;
    private int viewWidth;
    private int viewHeight;
    /**
     * One unit in 10-bit fixed point; the near plane sits this far ahead of the eye.
     */
    private int unitSize = 1024;
    private int halfWidthUnits;

    private int halfHeightUnits;
    private int scaleX;
    private int scaleY;
    private int originX;
    private int originY;
    /**
     * Far plane distance, the largest 16-bit signed value, shared by all instances.
     */
    private static int farPlane = 32767;
    private Vec3 lookDir;
    private Vec3 target;
    /**
     * Squared radius, divided by 1024, of a sphere around target that holds the frustum; set by
     * updateFrustum.
     */
    private int cullRadiusSq;


    /**
     * View-space normals: 0 and 1 for the horizontal sides, 2 and 3 for the vertical sides, 4 near
     * (+Z), 5 far (-Z).
     */
    private Vec3[] frustumPlanes;


    /**
     * frustumPlanes rotated into world space by updateFrustum, with offsets in planeDist; read by
     * computeClipMask.
     */
    private Vec3[] planeWorld;


    private Vec3[] localPlanes;


    private int[] planeDist;

    private int[] localPlaneDist;

    /**
     * Rows written by updateTransform (negated side, negated up, forward) and applied in
     * projectPoint.
     */
    private int rot00;
    private int rot01;
    private int rot02;
    private int rot10;
    private int rot11;
    private int rot12;
    private int rot20;
    private int rot21;
    private int rot22;

    private int translateX;
    private int translateY;
    private int translateZ;

    public Camera2()
    {

        position = new Vec3();
        rotation = new Transform2();
        rotation.side.copyFrom(Vec3.unitX);
        rotation.up.copyFrom(Vec3.unitY);
        rotation.forward.copyFrom(Vec3.unitZ);

        offset = new Vec3();
        tempTransform = new Transform2();
        projected = new Vec3();
        axisX = new Vec3();
        axisY = new Vec3();


        frustumPlanes = new Vec3[6];


        planeWorld = new Vec3[6];


        localPlanes = new Vec3[6];


        for (int i = 0; i < 6; i++)
        {
            frustumPlanes[i] = new Vec3();
            planeWorld[i] = new Vec3();
            localPlanes[i] = new Vec3();
        }

        planeDist = new int[6];
        localPlaneDist = new int[6];

        target = new Vec3();
        lookDir = new Vec3();
    }

    public final Transform2 getRotation()
    {
        return rotation;
    }

    public final Vec3 getPosition()
    {
        return position;
    }

    public final int getUnitSize()
    {
        return unitSize;
    }

    public final void setViewport(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;

        int _halfW = unitSize >> 1;
        // Height over width in 10-bit fixed point; a 240x320 view gives 1365, so the half height
        // is 512 * 1365 >> 10 = 682. A zero width throws ArithmeticException.
        int _aspectRatio = (height << 10) / width;
        halfWidthUnits = _halfW;
        halfHeightUnits = ((_halfW * _aspectRatio) >> 10);

        // Pixels per unit, shifted up 10 bits: width 240 gives (240 << 20) / 1024 = 245760.
        scaleX = (viewWidth << 10 << 10) / (2 * halfWidthUnits);
        scaleY = (viewHeight << 10 << 10) / (2 * halfHeightUnits);

        // Each side normal is perpendicular to the edge ray (halfWidthUnits, 0, unitSize) or its
        // mirror, e.g. -1024*512 + 512*1024 = 0.
        Vec3 v = frustumPlanes[0];
        v.set(-unitSize, 0, halfWidthUnits);
        v.normalize();
        v = frustumPlanes[1];
        v.set(unitSize, 0, halfWidthUnits);
        v.normalize();
        v = frustumPlanes[3];
        v.set(0, unitSize, halfHeightUnits);
        v.normalize();
        v = frustumPlanes[2];
        v.set(0, -unitSize, halfHeightUnits);
        v.normalize();
        v = frustumPlanes[4];
        v.copyFrom(Vec3.unitZ);
        v = frustumPlanes[5];
        v.copyFrom(Vec3.negUnitZ);
    }

    public final void lookAt(Vec3 eye, Vec3 target)
    {
        position.copyFrom(eye);
        rotation.setTransform(position, Vec3.unitY, target);
    }

    public final void updateFrustum()
    {
        Vec3 pos = position;
        Transform2 rot = rotation;
        Vec3 _pos = pos;
        Camera2 camera = this;

        int px = _pos.x;
        int py = _pos.y;
        int pz = _pos.z;

        Vec3 fwd = rot.forward;
        int fwdX = fwd.x;
        int fwdY = fwd.y;
        int fwdZ = fwd.z;

        // The shift applies after the sum: (1024 + 15871) >> 10 = 16, and forward times 16 lands
        // near the middle of the near-to-far range.
        int dist = unitSize + ((farPlane - unitSize) >> 1) >> 10;

        int midX = px + fwdX * dist;
        int midY = py + fwdY * dist;
        int midZ = pz + fwdZ * dist;

        camera.target.set(midX, midY, midZ);
        Vec3 temp = camera.lookDir;
        // Corner ray of the view, rotated to world space and stretched by farZ = 31 to the far
        // corner; its squared distance from target gives the cull radius.
        temp.set(halfWidthUnits, halfHeightUnits, unitSize);
        rot.rotate(temp);

        int farZ = farPlane >> 10;
        int targetX = px + temp.x * farZ;
        int targetY = py + temp.y * farZ;
        int targetZ = pz + temp.z * farZ;

        long diffX = targetX - midX;
        long diffY = targetY - midY;
        long diffZ = targetZ - midZ;

        long distSq = diffX * diffX + diffY * diffY + diffZ * diffZ;
        camera.cullRadiusSq = (int) (distSq >> 10);

        // lookDir now holds the far corner point, not a direction.
        camera.lookDir.set(targetX, targetY, targetZ);

        computePlanes(position, rotation, planeWorld, planeDist);
    }


    private void computePlanes(Vec3 eye, Transform2 basis, Vec3[] output, int[] offsets)
    {
        Vec3[] planes = frustumPlanes;

        // Each offset is the eye's dot product with the rotated normal, so the eye lies on every
        // plane before the near and far shifts below.
        for (int i = 0; i < 6; i++)
        {
            Vec3 out = output[i];
            out.copyFrom(planes[i]);
            basis.rotate(out);
            offsets[i] = eye.dot(output[i]);
        }

        offsets[4] += unitSize;
        offsets[5] -= farPlane;
    }

    // Returns -128 outside the cull sphere, -(plane + 1) when fully behind a plane,
    // otherwise a bit mask of the planes the sphere crosses.
    public final int computeClipMask(Vec3 point, int radius, Transform2 rotation, Vec3 tempVec)
    {
        rotation.rotateAround(point, tempVec);
        Camera2 camera = this;

        long diffX = camera.target.x - point.x;
        long diffY = camera.target.y - point.y;
        long diffZ = camera.target.z - point.z;
        int distSq = (int) ((diffX * diffX + diffY * diffY + diffZ * diffZ) >> 10);

        // This is a cheap bounding-sphere reject before the six plane tests. Both radii come
        // squared (/1024), so the limit is (r + R)^2 = r^2 + R^2 + 2rR; sqrtScaled gives r and R.
        if (distSq > radius + camera.cullRadiusSq
                + (GameScreen2.sqrtScaled(radius) * GameScreen2.sqrtScaled(camera.cullRadiusSq) >> 9))
            return -128;

        int px = point.x;
        int py = point.y;
        int pz = point.z;
        Vec3[] planes = camera.planeWorld;
        int[] offsets = camera.planeDist;
        // Each diff is the signed distance of the center from a plane. Its square over 1024 is
        // compared with the squared radius: a crossing sets bit i, an outside side returns at
        // once, an inside side adds nothing, so 0 means fully inside.
        int mask = 0;

        for (int i = 0; i < 6; i++)
        {
            Vec3 normal = planes[i];
            long dot = (long) ((normal.x * px + normal.y * py + normal.z * pz) >> 10);

            long diff = dot - offsets[i];
            long normDist = (diff * diff) >> 10;

            if (normDist >= radius)
            {
                if (diff < 0)
                {
                    return (byte) (-(1 + i));
                }
            }
            else
            {
                mask |= 1 << i;
            }
        }

        return mask;
    }

    public final void updateTransform(Vec3 offset, Transform2 rotation)
    {
        // Eye relative to the object's position, turned into the object's frame.
        this.offset.copyFrom(position);
        this.offset.subtract(offset);
        rotation.toLocal(this.offset);

        // Camera rotation combined with the object's rotation, the basis for the local planes and
        // the matrix rows.
        tempTransform.copyFrom(this.rotation);
        tempTransform.multiply(rotation);

        computePlanes(this.offset, tempTransform, localPlanes, localPlaneDist);

        Vec3 rotVecA = tempTransform.side;
        Vec3 rotVecB = tempTransform.up;
        Vec3 rotVecC = tempTransform.forward;

        axisX.set(-rotVecA.x, -rotVecA.y, -rotVecA.z);
        axisY.set(-rotVecB.x, -rotVecB.y, -rotVecB.z);

        // Forward minus half width along side and half height along up gives a view-plane corner;
        // its side and up components become originX and originY.
        projected.copyFrom(rotVecC);
        projected.subtractComponents(
                rotVecA.x * halfWidthUnits >> 10,
                rotVecA.y * halfWidthUnits >> 10,
                rotVecA.z * halfWidthUnits >> 10
        );
        projected.subtractComponents(
                rotVecB.x * halfHeightUnits >> 10,
                rotVecB.y * halfHeightUnits >> 10,
                rotVecB.z * halfHeightUnits >> 10
        );

        originX = projected.dot(tempTransform.side);
        originY = projected.dot(tempTransform.up);

        rot00 = axisX.x;
        rot01 = axisX.y;
        rot02 = axisX.z;
        rot10 = axisY.x;
        rot11 = axisY.y;
        rot12 = axisY.z;
        rot20 = rotVecC.x;
        rot21 = rotVecC.y;
        rot22 = rotVecC.z;

        translateX = this.offset.x;
        translateY = this.offset.y;
        translateZ = this.offset.z;
    }

    public final int projectPoint(Vec3 point, Vec3 output)
    {
        int x = point.x;
        int y = point.y;
        int z = point.z;

        int dx = x - translateX;
        int dy = y - translateY;
        int dz = z - translateZ;

        int numX = dx * rot00 + dy * rot01 + dz * rot02;
        int numY = dx * rot10 + dy * rot11 + dz * rot12;
        int depth = dx * rot20 + dy * rot21 + dz * rot22 >> 10;

        // A point at eye depth would divide by zero, so depth is clamped to 1.
        if (depth == 0) depth = 1;

        // Perspective divide, then offset and scale into 10-bit fixed-point pixels: with width
        // 240, a value 512 above originX gives 512 * 245760 >> 10 = 122880, which is 120 << 10.
        int projX = (numX / depth - originX) * scaleX >> 10;
        int projY = (numY / depth - originY) * scaleY >> 10;

        output.x = projX;
        output.y = projY;
        output.z = depth;

        return depth;
    }
}
