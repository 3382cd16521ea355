/*
 * Gesture callbacks for DisplayView: a double tap goes to the current renderer only when it is a
 * 3D graph view. Every double tap is reported as consumed.
 */
package be.selmeria.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

import be.selmeria.gesture.ChartRenderer;
import be.selmeria.gesture.ComplexGraphView;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

	private ChartRenderer display;

	void setDisplay(ChartRenderer display) {
		this.display = display;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (display instanceof ComplexGraphView)
			((ComplexGraphView) display).handleDoubleTap();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

}
