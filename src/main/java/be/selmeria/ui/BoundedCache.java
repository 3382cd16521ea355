/*
 * Caches up to maxSize values by key and tags each put with a rising counter; when full, put first
 * drops the entry with the smallest tag, so eviction follows insertion order, not reads.
 */
package be.selmeria.ui;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class BoundedCache<A, R> {
	private final int maxSize;
	private final HashMap<A, Pair<R, Integer>> entries;
	private int insertCounter;

	public BoundedCache(int maxSize) {
		this.maxSize = maxSize;
		entries = new HashMap<>(maxSize);
		insertCounter = 0;
	}

	/**
	 * Linear scan over all entries for the lowest tag.
	 */
	private synchronized void evictOldest() {
		A oldest = null;
		int minAge = Integer.MAX_VALUE;
		for (Map.Entry<A, Pair<R, Integer>> entry : entries.entrySet()) {
			if (entry.getValue().second < minAge) {
				oldest = entry.getKey();
				minAge = entry.getValue().second;
			}
		}
		entries.remove(oldest);
	}

	public synchronized R get(A a) {
		Pair<R, Integer> entry = entries.get(a);
		return entry == null ? null : entry.first;
	}

	public synchronized R put(A a, R r) {
		if (entries.size() >= maxSize) {
			evictOldest();
		}
		entries.put(a, new Pair<>(r, insertCounter++));
		return r;
	}
}
