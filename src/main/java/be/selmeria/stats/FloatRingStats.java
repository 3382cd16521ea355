/*
 * Same ring as DoubleRingStats, but with floats and a mean instead of averageChange. add writes
 * over the oldest slot. It rescans the filled slots only when the slot it overwrote held the
 * current min or max; otherwise one comparison updates that bound. count stops growing at num.
 */
package be.selmeria.stats;

public class FloatRingStats {
    public int count;
    public float max;
    public float min;
    private int maxIdx;
    private int minIdx;
    private int newest;
    private final int num;
    private float[] data;

    private void updMin() {
        min = Float.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            if (data[i] < min) {
                min = data[i];
                minIdx = i;
            }
        }
    }

    private void updMax() {
        max = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            if (data[i] > max) {
                max = data[i];
                maxIdx = i;
            }
        }
    }

    public FloatRingStats(int num) {
        this.num = num;
        clear();
    }

    public void clear() {
        data = new float[num];
        maxIdx = 0;
        minIdx = 0;
        newest = 0;
        min = max = 0;
        count = 0;
    }

    /**
     * The rescans cover only the count filled slots, so the zeros left by clear never affect min
     * or max.
     */
    public void add(float val) {
        data[newest] = val;
        if (count < num) {
            count++;
        }
        if (newest == minIdx) {
            updMin();
        } else if (val < min) {
            min = val;
            minIdx = newest;
        }
        if (newest == maxIdx) {
            updMax();
        } else if (val > max) {
            max = val;
            maxIdx = newest;
        }
        newest = (newest + 1) % num;
    }

    /**
     * Sums only the count filled slots, so the mean is right before the ring is full; once full,
     * every slot holds one of the last num values, so slot order doesn't matter.
     */
    public float mean() {
        if (count == 0) {
            return 0f;
        } else {
            float rv = 0f;
            for (int i = 0; i < count; i++) {
                rv += data[i];
            }
            return rv / count;
        }
    }
}
