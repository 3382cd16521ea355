package be.selmeria.gesture;

/**
 * Project points and grids onto a 2D plane. */
public final class Projector {

    /** Current rotation angle. */
    private float rotation;
    /** Tilt angle. */
    private float pitch;
    /** Distance from the screen. */
    private float distance;
    /** Current translation value in the x axis. */
    private float centerX;
    /** Current translation value in the y axis. */
    private float centerY;
    /** Current translation value in the z axis. */
    private float centerZ;
    /** Vector for multiple transformations on a set of points. */
    private final Vector3 vector = new Vector3();

    /**
     * Set rotation, tilt and distance. */
    public void setRotation(float theta, float pitch, float distance) {
        this.rotation = theta;
        this.pitch = pitch;
        this.distance = distance;
    }

    /**
     * Set translation values. */
    public void setTranslation(float x, float y, float z) {
        this.centerX = x;
        this.centerY = y;
        this.centerZ = z;
    }

    /**
     * Project a single set of 3D coordinates onto 2D.
     * @param x The x coordinate of the 3D point.
     * @param y The y coordinate of the 3D point.
     * @param z The z coordinate of the 3D point.
     * @return The coordinates of the 2D point, or null if it is behind the viewer.
     */
    public float[] projectPoint(float x, float y, float z) {
        // Order matters: translate to the center, rotate, tilt, then divide by depth. After the
        // tilt y is the depth into the screen and z points up. For example, y 1 and distance 4
        // give d 5, so x 10 maps to 2.
        vector.set(x, y, z);
        vector.translate(-centerX, -centerY, -centerZ);
        vector.rotateZ(-rotation);
        vector.rotateX(pitch);
        float d = vector.y + distance;
        // Points at or behind the viewer (d <= 0) have no projection. Z is negated so that larger
        // values go up on screen.
        if (d > 0)
            return new float[] {vector.x / d, -vector.z / d};
        else
            return null;
    }

    /**
     * Project a 1D array of 3D coordinates to 2D.
     * @param grid The 1D grid of 3D coordinates.
     * @return The 1D grid of 2D coordinates.
     */
    public float[][] projectPoints(float[][] grid, float[][] result) {
        // The result array is reused only when its length matches. Entries left null by an earlier
        // pass are reallocated once the point is visible again.
        if (result == null || result.length != grid.length)
            result = new float[grid.length][2];

        for (int i = 0; i < grid.length; i++) {
            vector.set(grid[i]);
            vector.translate(-centerX, -centerY, -centerZ);
            vector.rotateZ(-rotation);
            vector.rotateX(pitch);
            float d = vector.y + distance;
            // Points behind the viewer become null entries, so callers must check each entry for
            // null.
            if (d > 0) {
                if (result[i] == null)
                    result[i] = new float[2];
                result[i][0] = vector.x / d;
                result[i][1] = -vector.z / d;
            } else
                result[i] = null;
        }

        return result;
    }

    /**
     * Project a 2D array of 3D coordinates to 2D.
     * @param grid The 2D grid of 3D coordinates.
     * @return The 2D grid of 2D coordinates.
     */
    public float[][][] projectGrid(float[][][] grid, float[][][] result) {
        // Only the first rows are compared, so the grid is taken to be rectangular and must have
        // at least one row.
        if (result == null || result.length != grid.length ||
                result[0].length != grid[0].length)
            result = new float[grid.length][grid[0].length][2];

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                vector.set(grid[i][j]);
                vector.translate(-centerX, -centerY, -centerZ);
                vector.rotateZ(-rotation);
                vector.rotateX(pitch);
                float d = vector.y + distance;
                if (d > 0) {
                    if (result[i][j] == null)
                        result[i][j] = new float[2];
                    result[i][j][0] = vector.x / d;
                    result[i][j][1] = -vector.z / d;
                } else
                    result[i][j] = null;
            }
        }

        return result;
    }
}
