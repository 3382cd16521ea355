/*
 * Keeps the last num doubles in a fixed ring and tracks their min, max and change over the window.
 * add writes over the oldest slot. If that slot held the current min or max, that bound is found
 * again by scanning the count filled slots; otherwise one comparison updates it. Example with num
 * 3: after 5, 1, 7 the min is 1 at slot 1. Adding 4 replaces 5 in slot 0 and the min stays 1.
 * Adding 9 replaces slot 1, so a rescan of [4, 9, 7] gives min 4.
 */
package be.selmeria.stats;

public class DoubleRingStats {
    public int count;
    public double max;
    public double min;
    private int maxIdx;
    private int minIdx;
    private int newest;
    /**
     * Capacity; it must be at least 1, or the first array write in add fails.
     */
    private final int num;
    private double[] data;

    private void updMin() {
        min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            if (data[i] < min) {
                min = data[i];
                minIdx = i;
            }
        }
    }

    private void updMax() {
        max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            if (data[i] > max) {
                max = data[i];
                maxIdx = i;
            }
        }
    }

    /**
     * count is 0 after clear, and min and max read 0 until the first add.
     */
    public DoubleRingStats(int num) {
        this.num = num;
        clear();
    }

    public void clear() {
        data = new double[num];
        maxIdx = 0;
        minIdx = 0;
        newest = 0;
        min = max = 0;
        count = 0;
    }

    public void add(double val) {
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
        // Once the ring is full, newest points at the oldest value.
        newest = (newest + 1) % num;
    }

    /**
     * Average change per sample over window
     * Change between newest and oldest value, divided by count
     */
    public double averageChange() {
        if (count == 0) {
            return 0;
        } else {
            // Before the ring is full, count equals newest, so latest is slot count-1 and oldest
            // is slot 0. When full, newest is the oldest slot. Example: 1, 2, 3, 4 with num 4
            // gives (4 - 1) / 4 = 0.75.
            double latest = data[(newest - 1 + count) % count];
            double oldest = data[newest % count];
            return (latest - oldest) / count;
        }
    }
}
