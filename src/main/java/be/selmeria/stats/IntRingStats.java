/*
 * Same ring logic as DoubleRingStats, for ints, without an average. add overwrites the oldest
 * slot. A bound whose slot was overwritten is found again by scanning the count filled slots;
 * otherwise one comparison updates it.
 */
package be.selmeria.stats;

/**
 * Circular buffer for an int to maintain maximum and minimum value
 */
public class IntRingStats {
    public int count;
    public int max;
    public int min;
    private int maxIdx;
    private int minIdx;
    private int newest;
    private final int num;
    private int[] data;

    private void updMin() {
        // The sentinel is always replaced, because add increments count before this scan, so at
        // least one slot is read.
        min = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            if (data[i] < min) {
                min = data[i];
                minIdx = i;
            }
        }
    }

    private void updMax() {
        max = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            if (data[i] > max) {
                max = data[i];
                maxIdx = i;
            }
        }
    }

    public IntRingStats(int num) {
        this.num = num;
        clear();
    }

    public void clear() {
        data = new int[num];
        maxIdx = 0;
        minIdx = 0;
        newest = 0;
        min = max = 0;
        count = 0;
    }

    public void add(int val) {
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
        // num must be at least 1; with 0, the first array write fails.
        newest = (newest + 1) % num;
    }
}
