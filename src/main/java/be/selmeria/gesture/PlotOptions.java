/*
 * Immutable bundle of plot drawing options, fixed by the constructor.
 */
package be.selmeria.gesture;

public class PlotOptions {
	public final boolean antiAlias;

	public enum Style {
		LINES,
		CIRCLES;

		/**
		 * Cached because values() returns a new array on every call.
		 */
		public static final Style[] STYLES = Style.values();
	}

	public final Style style;

	public enum Quality {
		LOW,
		NORMAL,
		HIGH;

		public static final Quality[] QUALITIES = Quality.values();
	}

	public final Quality quality;

	public enum AxisMode {
		NEVER,
		AUTO_DETECT,
		ALWAYS_X,
		ALWAYS_Y;

		public static final AxisMode[] MODES = AxisMode.values();
	}

	public final AxisMode axisMode;
	public final boolean perAxisZoom;

	public PlotOptions(boolean antiAlias, Style style, Quality quality, AxisMode axisMode, boolean perAxisZoom) {
		this.antiAlias = antiAlias;
		this.style = style;
		this.quality = quality;
		this.axisMode = axisMode;
		this.perAxisZoom = perAxisZoom;
	}
}
