/*
 * Stores floats at integer positions in a window array that slides and grows, where values[i]
 * holds position offset + i. set widens the window in 4096-slot pads for nearby positions, or
 * reallocates around far ones. get only reads the window, and listeners hear of each new window
 * edge.
 */
package be.selmeria.cache;

import java.util.concurrent.atomic.AtomicInteger;

public class FloatSlidingBuffer extends SlidingBuffer {
	/**
	 * Shared by all instances; counts reads that fall outside the window.
	 */
	public static final AtomicInteger missCount = new AtomicInteger();
	private float[] values;
	private int offset;

	public FloatSlidingBuffer() {
		super();
	}

	public FloatSlidingBuffer(BufferListener listener, int _chunkSize, int midPoint) {
		super(listener, _chunkSize, midPoint);
	}

	@Override
	protected void allocate(int begin, int size) {
		values = new float[size];
		offset = begin - size / 2;
		notifyPrepended(offset);
		notifyAppended(offset + size);
	}

	public synchronized boolean set(int position, float value) {
		// Positions beyond a third of the int range are rejected with false before any offset
		// arithmetic runs.
		if (position < -Integer.MAX_VALUE / 3 || position > Integer.MAX_VALUE / 3)
			return false;
		if (position < offset) {
			if (offset - position <= 16384) {
				recenter(position);
				// Example: offset 0, length 4096, position -5000: the pad rises to 8192, shift
				// makes length 12288 and offset -8192, and the value lands at index 3192.
				int padSize = 4096;
				while (position < offset - padSize) {
					padSize += 4096;
				}
				shift(padSize, 0);
			} else {
				// Farther than 16384 away, the old contents are dropped and a 4096-slot window is
				// centred on position.
				allocate(position, 4096);
			}
		} else if (position >= offset + values.length) {
			if (position - offset - values.length <= 16384) {
				recenter(position);
				int padSize = 4096;
				while (position >= offset + values.length + padSize) {
					padSize += 4096;
				}
				shift(0, padSize);
			} else {
				allocate(position, 4096);
			}
		}
		values[position - offset] = value;
		return true;
	}

	@Override
	protected void shift(int before, int after) {
		if (before == 0 && after == 0)
			return;
		// Positive arguments add slots at that end and negative ones drop them; offset moves by
		// before, so each kept value keeps its position.
		float[] arr = new float[values.length + before + after];
		int overlap = Math.min(values.length, arr.length);
		int first;
		int second;
		if (before > 0) {
			first = 0;
			second = before;
		} else {
			first = -before;
			second = 0;
		}
		System.arraycopy(values, first, arr, second, overlap);
		values = arr;
		offset -= before;
	}

	@Override
	protected void recenter(int position) {
		// Only a window larger than one chunk is trimmed, by half a chunk from the end farther
		// from position, and the new edge is then reported.
		if (values.length <= chunkSize)
			return;
		int delta = position - offset;
		if (delta < values.length / 2) {
			shift(0, -chunkSize / 2);
			notifyAppended(offset + values.length);
		} else {
			shift(-chunkSize / 2, 0);
			notifyPrepended(offset);
		}
	}

	public synchronized float get(int idx) {
		if (idx >= offset && idx < offset + values.length) {
			return values[idx - offset];
		}
		missCount.incrementAndGet();
		return 0;
	}
}
