/*
 * A SurfaceView that draws a 2D or 3D chart on its own render thread at about 75 frames per
 * second. Surface callbacks drive its life cycle: surfaceChanged starts a thread with a fresh
 * renderer or resizes the current one, surfaceDestroyed stops the loop, and the thread disposes
 * its renderer when it exits. Each iteration updates the renderer and draws while it reports
 * activity. After 12 idle frames the loop draws one still frame and pauses until a touch resumes
 * it. Screen metrics and debug stats sit in static fields that other code reads.
 */
package be.selmeria.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import be.selmeria.MainActivity;
import be.selmeria.R;
import be.selmeria.Settings2;
import be.selmeria.gesture.ChartRenderer;
import be.selmeria.gesture.ComplexGraphView;
import be.selmeria.gesture.FadeEffect;
import be.selmeria.gesture.PlotOptions;
import be.selmeria.gesture.RealGraphView;
import be.selmeria.stats.FloatRingStats;
import be.selmeria.ui.ThrottledReporter;

import com.crashlytics.android.Crashlytics;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DisplayView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, Runnable {
	/**
	 * Nanoseconds per frame: 1e9 / 75 = 13,333,333 ns, about 13.3 ms.
	 */
	private static final long frameInterval = 1000 * 1000 * 1000 / 75;
	/**
	 * Count of inactive frames in a row after which one still frame is drawn and the loop pauses.
	 */
	private static final long stillFrameLimit = 12;

	/**
	 * Static screen metrics, overwritten by each DisplayView constructor.
	 */
	public static int screenWidth, screenHeight;
	public static float density = 1;
	public static float scaledDensity = 1;
	public static float screenDiagonalInches = 5;
	public static String doubleTapMessage;
	/**
	 * Static, so the chosen type carries over to the next view created.
	 */
	private static DisplayType displayType = DisplayType.GRAPH_2D;

	public enum DisplayType {
		GRAPH_2D, GRAPH_3D
	}

	private final ThrottledReporter renderErrors = new ThrottledReporter(1000);
	private final ThrottledReporter canvasErrors = new ThrottledReporter(1000);
	private final Object pauseLock = new Object();

	private final SurfaceHolder holder;
	private final GestureHandler touchHandler;
	private final GestureDetector gestureDetector;
	/**
	 * Copy-on-write, so onTouch can iterate on the UI thread while listeners are added or cleared.
	 */
	private final Set<RedrawListener> listeners;

	private Thread renderThread;
	/**
	 * Volatile, because the UI thread writes these flags and the render thread reads them.
	 */
	private volatile boolean running = false;
	private volatile boolean paused = false;

	/**
	 * Last accepted surface size; drawFrame skips drawing while either side is 0.
	 */
	private int surfaceWidth;
	private int surfaceHeight;

	//stats
	public static float memoryUsageMb;
	public static float averageFrameTime;
	/**
	 * Holds the last 20 update times, each as a fraction of frameInterval.
	 */
	private final FloatRingStats frameTimes = new FloatRingStats(20);

	/**
	 * Below 1 it keeps frames active and rises toward 1 on each drawn frame.
	 */
	private float fadeProgress = 1;
	private final FloatRingStats renderTimes = new FloatRingStats(20);

	/**
	 * Serialises locking, drawing and posting the canvas.
	 */
	private final Object canvasLock = new Object();
	private ChartRenderer display;

	public DisplayView(Context context) {
		this(context, null);
	}

	public DisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		scaledDensity = metrics.scaledDensity;
		screenDiagonalInches = (float) Math.sqrt(screenWidth * screenWidth / metrics.xdpi / metrics.xdpi + screenHeight * screenHeight / metrics.ydpi / metrics.ydpi);
		doubleTapMessage = context.getString(R.string.double_tap_3d_msg);

		holder = super.getHolder();
		holder.addCallback(this);
		super.setOnTouchListener(this);
		super.setFocusable(true);
		touchHandler = new GestureHandler();
		gestureDetector = new GestureDetector(context, touchHandler);
		listeners = new CopyOnWriteArraySet<RedrawListener>();
	}

	public void clearListeners() {
		listeners.clear();
	}

	public boolean addListener(RedrawListener listener) {
		return listeners.add(listener);
	}

	public void pauseRender() {
		// The unlocked check skips the lock when the state already matches, and notifyAll wakes
		// the render loop's wait.
		if (paused == true) return;
		synchronized (pauseLock) {
			paused = true;
			pauseLock.notifyAll();
		}
	}

	public void resumeRender() {
		if (paused == false) return;
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public ChartRenderer getMyDisplay() {
		return display;
	}

	/**
	 * When already running, the old thread is stopped and joined and its display released before a
	 * new renderer and thread are created. A thread that a destroyed surface stopped is joined too,
	 * as it may still be finishing its frame and releases its display itself.
	 */
	private void startRender(int width, int height) {
		if (running == true) {
			stopRender(true);
			destroyDisplay();
		} else if (renderThread != null)
			stopRender(true);
		switch (displayType) {
			case GRAPH_2D:
				display = new RealGraphView(this, width, height, getGraphPrefs());
				touchHandler.setDisplay(display);
				break;
			case GRAPH_3D:
				display = new ComplexGraphView(this, width, height, getGraphPrefs());
				touchHandler.setDisplay(display);
				break;
		}
		running = true;
		renderThread = new Thread(this);
		renderThread.start();
	}

	private void stopRender(boolean blocking) {
		running = false;
		// Resuming wakes a paused loop so it sees running false and exits; the join waits at most
		// 1.5 s.
		resumeRender();
		if (blocking) try {
			renderThread.join(1500);
		} catch (InterruptedException e) {
		}
	}

	private boolean updateDisplay(long frameTime) {
		return display.update(frameTime);
	}

	private void drawFrame(boolean wasIdle) {
		if (surfaceWidth > 0 && surfaceHeight > 0)
			synchronized (canvasLock) {
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					if (c != null && display != null) {
						if (fadeProgress < 1) FadeEffect.setFade(fadeProgress);
						display.draw(c, wasIdle);
					}
				} catch (Exception e) {
					canvasErrors.report(e);
				} finally {
					// Unlocked in finally so a failed draw still releases and posts the canvas.
					if (c != null) holder.unlockCanvasAndPost(c);
				}
			}
		if (fadeProgress < 1) {
			// Each step adds about 1/11.25, so starting from 0 the fade reaches 1 after 12 frames
			// (11 steps give 0.978).
			fadeProgress += 0.08888888f;
			if (fadeProgress >= 1) {
				fadeProgress = 1;
				FadeEffect.setFade(fadeProgress);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Sizes outside 0 to the screen size are ignored, and the previous size stays.
		if (width < 0 || width > screenWidth || height < 0 || height > screenHeight) return;
		// The first valid size starts rendering, and later ones only resize the current renderer.
		if (running == false)
			startRender(width, height);
		else
			display.setViewSize(width, height);
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Does not block: the callback returns at once and the thread disposes its renderer after
		// its loop ends.
		stopRender(false);
	}

	private boolean destroyDisplay() {
		if (display != null) {
			display.dispose();
			display = null;
			// Clearing the handler's reference keeps double taps from reaching a disposed
			// renderer.
			touchHandler.setDisplay(null);
			return true;
		} else
			return false;
	}

	private void notifyTouchListeners() {
		Iterator<RedrawListener> it = listeners.iterator();
		while (it.hasNext()) {
			RedrawListener l = it.next();
			l.onRedraw();
		}
	}

	private static PlotOptions getGraphPrefs() {
		boolean light = Settings2.lightTheme;
		// style3d 1 gives circles, anything else lines; quality3d 0 is low, 2 high, other values
		// normal; trigAxis 1 auto-detects, 2 is X, 3 is Y, others never.
		PlotOptions.Style style = Settings2.style3d == 1 ? PlotOptions.Style.CIRCLES : PlotOptions.Style.LINES;
		PlotOptions.Quality quality = Settings2.quality3d == 0
				? PlotOptions.Quality.LOW : Settings2.quality3d == 2
				? PlotOptions.Quality.HIGH : PlotOptions.Quality.NORMAL;
		PlotOptions.AxisMode axis = Settings2.trigAxis == 1
				? PlotOptions.AxisMode.AUTO_DETECT : Settings2.trigAxis == 2
				? PlotOptions.AxisMode.ALWAYS_X :
				Settings2.trigAxis == 3
				? PlotOptions.AxisMode.ALWAYS_Y
				: PlotOptions.AxisMode.NEVER;
		boolean asym = Settings2.asymZoom;
		return new PlotOptions(light, style, quality, axis, asym);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// With no renderer the event is reported as not handled.
			if (display == null) return false;
			gestureDetector.onTouchEvent(event);
			boolean result = display.onTouchEvent(event, System.nanoTime());
			// Any touch wakes a paused loop, but listeners hear only ACTION_DOWN, once per
			// gesture.
			resumeRender();
			if (event.getAction() == MotionEvent.ACTION_DOWN) notifyTouchListeners();
			return result;
		} catch (Exception e) {
			// Exceptions are logged and the event reported as not handled.
			Crashlytics.logException(e);
		}
		return false;
	}

	@Override
	public void run() {
		// frameTime starts at 0, so the first diff is huge and the first iteration updates at
		// once.
		long frameTime = 0;
		long idle = 0;
		while (running == true) {
			try {
				long frameStart = System.nanoTime();
				long diff = frameStart - frameTime;
				// display.stop() runs once per pause. The 500 ms timeout makes the loop re-check
				// the flag even without a notify, and idle is reset so frames resume as active.
				if (paused) {
					synchronized (pauseLock) {
						display.stop();
						try {
							while (paused == true) {
								pauseLock.wait(500);
							}
						} catch (InterruptedException e) {
						}
						idle = 0;
					}
				}
				if (diff >= frameInterval) {
					frameTime = frameStart;

					long renderStart = System.nanoTime();
					// The renderer receives the nanoseconds elapsed since its last update.
					boolean active = updateDisplay(diff) || fadeProgress < 1;

					if (MainActivity.firstLaunch) {
						// Measured only on first launch: used bytes / 1,000,000 gives MB, and a
						// 6.67 ms update records 0.5 of the frame budget.
						memoryUsageMb = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000000.0f;
						long time = System.nanoTime() - renderStart;
						frameTimes.add(time / (float) frameInterval);
						averageFrameTime = frameTimes.mean();
					}

					if (active) {
						idle = 0;
						// An inactive frame only increments idle, and the still frame is drawn
						// once, when idle reaches 12.
						drawFrame(false);
					} else if (++idle == stillFrameLimit) drawFrame(true);
				}

				if (idle < stillFrameLimit) {
					// Sleeps for the rest of the frame: 3 ms of work leaves (13.33 - 3) ms,
					// truncated to 10 ms by integer division.
					long sleep = (frameInterval - (System.nanoTime() - frameStart)) / 1000000;
					if (sleep > 0) try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
					}
				} else
					pauseRender();
			} catch (Exception e) {
				// An exception ends only this iteration, not the loop.
				renderErrors.report(e);
			}
		}
		// Runs on the render thread once the loop exits, so the renderer is disposed after its
		// last frame.
		destroyDisplay();
	}

	public void setDisplayType(DisplayType newType) {
		// A type change while running restarts rendering at the last surface size.
		if (newType == displayType) return;
		displayType = newType;
		if (running == true)
			startRender(surfaceWidth, surfaceHeight);
	}

}
