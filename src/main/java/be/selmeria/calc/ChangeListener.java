/*
 * Callback signalling that a channel's set became empty or non-empty.
 */
package be.selmeria.calc;

public interface ChangeListener {

	enum Channel {X, Y}


	void onChannelChanged(Channel c, boolean nonEmpty);
}
