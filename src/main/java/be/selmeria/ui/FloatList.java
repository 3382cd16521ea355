/*
 * A float array with a logical size that reuses its storage: setSize replaces the array only when
 * growing, which zeroes every value, and shrinking keeps it.
 */
package be.selmeria.ui;

public class FloatList {
	private float[] arr = new float[0];
	private int length = 0;

	public float getValue(int index) {
		return arr[index];
	}

	public int size() {
		return length;
	}

	public void setValue(int index, float value) {
		arr[index] = value;
	}

	public void setSize(int newSize) {
		if (arr.length < newSize) {
			arr = new float[newSize];
		}
		length = newSize;
	}
}
