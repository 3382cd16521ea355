/*
 * Contract for a chart: lifecycle calls, per-frame update and draw, touch input and image export,
 * with LOCK as one monitor shared by every implementation.
 */
package be.selmeria.gesture;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface ChartRenderer {
    Object LOCK = new Object();

    void dispose();

    void draw(Canvas canvas, boolean fromPause);

    String exportImage(String folder, String prefix);

    void prepare();

    void setViewSize(int width, int height);

    void stop();

    boolean onTouchEvent(MotionEvent event, long nowNs);

    boolean update(long deltaNs);
}
