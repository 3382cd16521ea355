/*
 * Receives the new start or end position when a sliding buffer's window changes.
 */
package be.selmeria.cache;

public interface BufferListener {
	void onPrepend(int start);
	void onAppend(int end);
}
