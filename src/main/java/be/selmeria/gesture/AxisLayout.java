/*
 * Keeps one AxisTicks per axis and copies its normalized step data into plain fields that callers
 * read. Each refresh renormalizes both axes against the canvas's current pixel scales. Locking an
 * axis switches its ticks to pi times a power of two and refreshes at once.
 */
package be.selmeria.gesture;

class AxisLayout {
	private final GestureController canvas;
	float xSize;
	float ySize;
	private AxisTicks xTicks;
	private AxisTicks yTicks;
	private boolean xLocked;
	private boolean yLocked;
	int xStepIndex = 1;
	int yStepIndex = 1;

	int xExponent = 0;
	int yExponent = 0;

	float xScale = 1.0F;
	float yScale = 1.0F;

	AxisLayout(GestureController canvas, float baseStep) {
		this.canvas = canvas;
		xTicks = new AxisTicks(baseStep);
		yTicks = new AxisTicks(baseStep);
	}

	void refresh() {
		xTicks.normalize(canvas.pixelScaleX, xLocked);
		yTicks.normalize(canvas.pixelScaleY, yLocked);

		// These are copies, so they go stale when the canvas scale changes until refresh runs
		// again.
		xSize = xTicks.value;
		ySize = yTicks.value;

		xStepIndex = xTicks.mantissa;
		yStepIndex = yTicks.mantissa;

		xExponent = xTicks.exponent;
		yExponent = yTicks.exponent;

		xScale = xTicks.scale;
		yScale = yTicks.scale;
	}

	void setXLocked(boolean armed) {
		this.xLocked = armed;
		refresh();
	}

	void setYLocked(boolean armed) {
		this.yLocked = armed;
		refresh();
	}

	boolean isXLocked() { return this.xLocked; }

	boolean isYLocked() { return this.yLocked; }
}
