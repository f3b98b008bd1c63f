/*
 * Three-component float vector with public fields. It offers in-place operations (the names ending
 * in Equal, and the xyz setters) and copying ones that clone the receiver and then apply the
 * in-place version, so the inputs of add, sub, scale, crossProduct and normalize stay unchanged.
 * Equality compares the raw components, and hashCode is kept consistent with it.
 */
package de.brilaro.core.math;

public final class Vec3f {
    public Vec3f() {
        x = 0;
        y = 0;
        z = 0;
    }

    public float getX() {

        return x;
    }

    public float getY() {

        return y;
    }

    public float getZ() {

        return z;
    }

    public Vec3f(Vec3f f) {
        xyz(f);
    }

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The two-argument form sets z to 1 rather than 0, so Vec3f(2, 3) equals Vec3f(2, 3, 1).
     */
    public Vec3f(float x, float y) {
        this.x = x;
        this.y = y;
        z = 1;
    }

    public Vec3f(double x, double y, double z) {
        this((float) x, (float) y, (float) z);
    }

    /**
     * Reads only indices 0 to 2, so an array shorter than three throws
     * ArrayIndexOutOfBoundsException and any extra entries are ignored.
     */
    public final void xyz(float[] v) {
        x = v[0];
        y = v[1];
        z = v[2];
    }

    public final void xyz(Vec3f v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public final void xyz(float nx, float ny, float nz) {
        x = nx;
        y = ny;
        z = nz;
    }

    /**
     * Returns true only when each component of vec is at least this one's, and false as soon as
     * any is smaller; e.g. this=(1,2,3) with vec=(1,5,3) gives true, while vec=(0,5,3) gives
     * false.
     */
    public boolean anyComponentSmaller(Vec3f vec) {
        if (vec.x < x) {
            return false;
        }
        if (vec.y < y) {
            return false;
        }
        if (vec.z < z) {
            return false;
        }
        return true;
    }

    /**
     * Mirror of the check above: true only when no component of vec exceeds this one's, e.g.
     * this=(1,2,3) with vec=(1,0,3) gives true and vec=(2,0,3) gives false.
     */
    public boolean anyComponentLarger(Vec3f vec) {
        if (vec.x > x) {
            return false;
        }
        if (vec.y > y) {
            return false;
        }
        if (vec.z > z) {
            return false;
        }
        return true;
    }

    public final void subEqual(Vec3f v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public final void addEqual(Vec3f v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public Vec3f add(Vec3f v) {
        return add(this, v);
    }

    public Vec3f sub(Vec3f v) {
        return sub(this, v);
    }

    public Vec3f crossProduct(Vec3f v) {
        return crossProduct(this, v);
    }

    @Override
    public String toString() {
        return "x=" + x + " y=" + y + " z=" + z;
    }

    @Override
    public boolean equals(Object obj) {
        Vec3f v = obj instanceof Vec3f ? (Vec3f) obj : null;
        // Uses float ==, so -0.0 matches 0.0, but a vector holding NaN never equals anything,
        // itself included.
        return (v != null) && (x == v.x) && (y == v.y) && (z == v.z);
    }

    @Override
    public int hashCode() {
        int h = hashBits(x);
        h = 31 * h + hashBits(y);
        h = 31 * h + hashBits(z);
        return h;
    }

    // 0.0f and -0.0f are equal under equals, so both must hash alike.
    private static int hashBits(float f) {
        return f == 0.0f ? 0 : Float.floatToIntBits(f);
    }

    public final void scaleEqual(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    public Vec3f scale(float f) {
        return scale(this, f);
    }

    public final float dotProduct(Vec3f v) {
        float s = 0;
        s += x * v.x;
        s += y * v.y;
        s += z * v.z;
        return s;
    }

    /**
     * The new components go into temporaries first because each one reads two old ones; writing x
     * straight away would corrupt ny and nz. Example: (1,0,0) x (0,1,0) gives (0,0,1).
     */
    public final void crossProductEqual(Vec3f v) {
        float nx = y * v.z - z * v.y;
        float ny = z * v.x - x * v.z;
        float nz = x * v.y - y * v.x;

        x = nx;
        y = ny;
        z = nz;
    }

    // Laenge eines Vektors
    public final float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    // Normalisieren eines Vektors
    public final void normalizeEqual() {
        // Divides by the length in place; for the zero vector this is 0/0, so every component
        // becomes NaN.
        float len = length();

        x /= len;
        y /= len;
        z /= len;
    }
    /**
     * Normalizes a clone, so this vector keeps its values.
     */
    public Vec3f normalize() {
        Vec3f r = clone();
        r.normalizeEqual();
        return r;
    }

    @Override
    public Vec3f clone() {
        Vec3f nv = new Vec3f();
        nv.x = x;
        nv.y = y;
        nv.z = z;
        return nv;
    }

    /**
     * The result is in degrees from 0 to 180 and carries no sign or direction: (1,0,0) and (0,1,0)
     * give a dot product of 0 and acos(0)=pi/2, so 90. A zero-length operand makes len 0 and the
     * result NaN.
     */
    public float angle(Vec3f v) {
        float f = dotProduct(v);
        float len = length() * v.length();
        float rad = (float) Math.acos(f / len);
        float grad = (float) (180f * rad / Math.PI);
        return grad;
    }

    /**
     * Each static helper clones its first argument and applies the matching in-place method to the
     * clone, so neither argument changes.
     */
    public static Vec3f scale(Vec3f v, float f) {
        Vec3f t = v.clone();
        t.scaleEqual(f);
        return t;
    }

    public static Vec3f crossProduct(Vec3f v1, Vec3f v2) {
        Vec3f t = v1.clone();
        t.crossProductEqual(v2);
        return t;
    }

    public static float scalarMult(Vec3f v1, Vec3f v2) {
        return v1.dotProduct(v2);
    }

    public static Vec3f add(Vec3f v1, Vec3f v2) {
        Vec3f t = v1.clone();
        t.addEqual(v2);
        return t;
    }

    public static Vec3f sub(Vec3f v1, Vec3f v2) {
        Vec3f t = v1.clone();
        t.subEqual(v2);
        return t;
    }

    public static float angle(Vec3f v1, Vec3f v2) {
        return v1.angle(v2);
    }
    public float x, y, z;
}
