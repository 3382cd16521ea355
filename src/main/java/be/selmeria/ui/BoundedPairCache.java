/*
 * Caches values under two-part keys, held as android.util.Pair, up to maxSize entries. put stamps
 * each entry with a rising counter and, when full, first evicts the lowest stamp, so the least
 * recently inserted key goes, whatever the reads.
 */
package be.selmeria.ui;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class BoundedPairCache<A, B, R> {
	private final int maxSize;
	private final HashMap<Pair<A, B>, Pair<R, Integer>> entries;
	private int insertCounter;

	public BoundedPairCache(int maxSize) {
		this.maxSize = maxSize;
		entries = new HashMap<>(maxSize);
		insertCounter = 0;
	}

	/**
	 * Scans every entry, so each eviction costs time in proportion to maxSize.
	 */
	private synchronized void evictOldest() {
		Pair<A, B> oldest = null;
		int minAge = Integer.MAX_VALUE;
		for (Map.Entry<Pair<A, B>, Pair<R, Integer>> entry : entries.entrySet()) {
			if (entry.getValue().second < minAge) {
				oldest = entry.getKey();
				minAge = entry.getValue().second;
			}
		}
		entries.remove(oldest);
	}

	public synchronized R get(A a, B b) {
		// Each lookup builds a new Pair, so hits depend on Pair's equals and hashCode.
		Pair<R, Integer> entry = entries.get(new Pair<>(a, b));
		return entry == null ? null : entry.first;
	}

	public synchronized R put(A a, B b, R r) {
		if (entries.size() >= maxSize) {
			evictOldest();
		}
		// Putting an existing key restamps it as newest.
		entries.put(new Pair<>(a, b), new Pair<>(r, insertCounter++));
		return r;
	}
}
