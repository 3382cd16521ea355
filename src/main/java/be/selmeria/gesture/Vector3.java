/*
 * Mutable 3D vector updated in place. transform multiplies a given vector by a row-major 3x3
 * matrix and stores the result here. rotateX and rotateZ feed it the rotation matrix for an angle
 * in radians.
 */
package be.selmeria.gesture;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(float[] components) {
        this.x = components[0];
        this.y = components[1];
        this.z = components[2];
    }

    public void translate(float dx, float dy, float dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    /**
     * The inputs arrive as parameters, so passing this vector's own fields works even though those
     * fields are overwritten.
     */
    public void transform(float x, float y, float z, float r00, float r01, float r02, float r10, float r11, float r12, float r20, float r21, float r22) {
        this.x = (r00 * x) + (r01 * y) + (r02 * z);
        this.y = (r10 * x) + (r11 * y) + (r12 * z);
        this.z = (r20 * x) + (r21 * y) + (r22 * z);
    }

    public void rotateX(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        transform(this.x, this.y, this.z, 1.0f, 0.0f, 0.0f, 0.0f, c, -s, 0.0f, s, c);
    }

    public void rotateZ(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        // Counter-clockwise about z: (1, 0, 0) rotated by pi/2 becomes about (0, 1, 0).
        transform(this.x, this.y, this.z, c, -s, 0.0f, s, c, 0.0f, 0.0f, 0.0f, 1.0f);
    }
}
