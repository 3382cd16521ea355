/*
 * An int that may be unset: getValue throws NullPointerException until setValue, and clear marks
 * it unset again without erasing the stored number.
 */
package be.selmeria.ui;

public class OptionalInt {

	private int value;
	private boolean unset = true;

	public int getValue() {
		if (unset)
			throw new NullPointerException();
		return value;
	}

	public void setValue(int _value) {
		value = _value;
		unset = false;
	}

	public boolean isUnset() {
		return unset;
	}

	public void clear() {
		unset = true;
	}
}
