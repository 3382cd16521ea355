/*
 * Base for position-indexed buffers: subclasses own the storage through allocate, shift and
 * recenter, while this class supplies the chunk size, the default window and the listener calls.
 */
package be.selmeria.cache;

public abstract class SlidingBuffer {

	protected int chunkSize = 1 << 16;
	private BufferListener listener;

	public SlidingBuffer() {
		reset();
	}

	public SlidingBuffer(int _chunkSize, int midPoint) {
		ensureAt(midPoint);
		chunkSize = _chunkSize;
	}

	public SlidingBuffer(BufferListener listener, int _chunkSize, int midPoint) {
		// The listener is set only after this() allocates, so that first allocation notifies
		// nobody.
		this(_chunkSize, midPoint);
		setListener(listener);
	}

	public synchronized void reset() {
		allocate(0, 1 << 12);
	}

	public void setListener(BufferListener listener) {
		this.listener = listener;
	}

	public void setChunkSize(int _chunkSize) {
		chunkSize = _chunkSize;
	}

	protected abstract void allocate(int begin, int size);

	public synchronized void ensureAt(int position) {
		// Discards the current contents and centres a new 4096-slot window on position.
		allocate(position, 1 << 12);
	}

	protected abstract void shift(int before, int after);

	protected abstract void recenter(int position);

	protected void notifyPrepended(int start) {
		if (listener != null)
			listener.onPrepend(start);
	}

	protected void notifyAppended(int end) {
		if (listener != null)
			listener.onAppend(end);
	}
}
