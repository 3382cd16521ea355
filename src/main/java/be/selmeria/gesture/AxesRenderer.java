/*
 * Draws orbit-view axis guides. drawAxes projects the origin, the three axis ends and one tick
 * point per axis through the shared Projector. It traces the segments into a reused Path that the
 * Matrix maps to pixels, and places text with TextLabels. drawReadout then prints the camera
 * position in the bottom-left corner, and draw runs the two in that order. Both reuse the same
 * paints, so each sets the colour and alignment it needs first. labelScale stays zero until
 * setLabelScale is called.
 */
package be.selmeria.gesture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import be.selmeria.MainActivity;
import be.selmeria.calc.NumberFormatter;
import be.selmeria.controls.DisplayView;

class AxesRenderer implements Dimens {
    private final Paint textPaint;
    private final Paint linePaint;
    private final TextLabels labels;
    private final Path path;
    private final Projector projector;
    private final OrbitController orbit;
    private final int color;
    private final Matrix matrix;
    private float labelScale;

    AxesRenderer(OrbitController orbitController, Paint linePaint, Paint textPaint, Matrix matrix, Projector projector, int color) {
        this.orbit = orbitController;
        this.linePaint = linePaint;
        this.textPaint = textPaint;
        this.matrix = matrix;
        this.projector = projector;
        this.color = color;
        this.path = new Path();
        this.labels = new TextLabels(textPaint);
    }

    private boolean drawAxes(Canvas canvas) {
        // If the origin does not project, nothing is drawn, not even the tick labels or the
        // first-launch guide, and false is returned.
        float[] origin = this.projector.projectPoint(0.0f, 0.0f, 0.0f);
        if (origin == null) {
            return false;
        }
        float gridExtent = 0.375f * this.orbit.zoom;
        float[] px = this.projector.projectPoint(gridExtent, 0.0f, 0.0f);
        float[] py = this.projector.projectPoint(0.0f, gridExtent, 0.0f);
        float[] pz = this.projector.projectPoint(0.0f, 0.0f, gridExtent);
        // Picks a round tick distance of 1, 2 or 5 times a power of ten. Because of the 0.925
        // factor, the tick always stays under 0.925 of the axis length. For example, an extent of
        // 3.75 gives exponent 0, ratio 0.267, factor 2 and tick 2, while an extent of 1.0 gives
        // exponent -1, factor 5 and tick 0.5.
        int exponent = (int) Math.floor(Math.log10(0.925f * gridExtent));
        float rawStep = (float) Math.pow(10.0d, exponent);
        int microFactor = (rawStep / gridExtent) < 0.18f ? 5 : (rawStep / gridExtent) < 0.45f ? 2 : 1;
        float nice = rawStep * microFactor;
        // One label serves all three tick points, since the tick distance is the same on each
        // axis.
        String tickLabel = NumberFormatter.cachedCoefficient(exponent, microFactor);
        float[] tx = this.projector.projectPoint(nice, 0.0f, 0.0f);
        float[] ty = this.projector.projectPoint(0.0f, nice, 0.0f);
        float[] tz = this.projector.projectPoint(0.0f, 0.0f, nice);
        // rewind clears the path but keeps its storage for reuse each frame, unlike the reset in
        // reset().
        this.path.rewind();
        this.labels.clear();
        // An axis whose end projects to null gets neither a segment nor a name label; the other
        // axes still draw.
        if (px != null) {
            this.path.moveTo(origin[0], origin[1]);
            this.path.lineTo(px[0], px[1]);
            this.labels.add(px[0], px[1], "x");
        }
        if (py != null) {
            this.path.moveTo(origin[0], origin[1]);
            this.path.lineTo(py[0], py[1]);
            this.labels.add(py[0], py[1], "y");
        }
        if (pz != null) {
            this.path.moveTo(origin[0], origin[1]);
            this.path.lineTo(pz[0], pz[1]);
            this.labels.add(pz[0], pz[1], "z");
        }

        if (tx != null) {
            this.labels.add(tx[0], tx[1], tickLabel);
        }

        if (ty != null) {
            this.labels.add(ty[0], ty[1], tickLabel);
        }
        // Segments go through the matrix, while labels are scaled by labelScale, offset by the
        // half view size and raised two margins so the text sits above each point.
        this.path.transform(this.matrix);
        this.linePaint.setColor(this.color);
        this.textPaint.setColor(this.color);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawPath(this.path, this.linePaint);
        this.labels.transform(this.labelScale, this.labelScale, this.orbit.halfWidth, this.orbit.halfHeight - (Dimens.margin * 2.0f));
        this.labels.draw(canvas);
        // On first launch a yellow guide runs from the origin along x to camX, then parallel to y
        // to (camX, camY, 0), then along z to the camera, and ends in a dot of radius 6 px. It
        // appears only if all three corners project.
        if (MainActivity.firstLaunch) {
            float[] posAlongX = this.projector.projectPoint(this.orbit.camX, 0.0f, 0.0f);
            float[] posInXY = this.projector.projectPoint(this.orbit.camX, this.orbit.camY, 0.0f);
            float[] posAtCam = this.projector.projectPoint(this.orbit.camX, this.orbit.camY, this.orbit.camZ);
            if (posAlongX != null && posInXY != null && posAtCam != null) {
                // The paint is left yellow; the setColor at the top of the next pass restores the
                // axis colour.
                this.linePaint.setColor(Color.YELLOW);
                this.path.rewind();
                this.path.moveTo(origin[0], origin[1]);
                this.path.lineTo(posAlongX[0], posAlongX[1]);
                this.path.lineTo(posInXY[0], posInXY[1]);
                this.path.lineTo(posAtCam[0], posAtCam[1]);
                this.path.transform(this.matrix);
                canvas.drawPath(this.path, this.linePaint);
                canvas.drawCircle(this.orbit.halfWidth + (posAtCam[0] * this.labelScale), this.orbit.halfHeight + (posAtCam[1] * this.labelScale), 6.0f, this.linePaint);
            }
        }
        // The z tick gets a second, left-aligned pass shifted two margins right, so its text
        // starts beside the point instead of centred above it.
        this.labels.clear();
        if (tz != null) {
            this.labels.add(tz[0], tz[1], tickLabel);
        }
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.labels.transform(this.labelScale, this.labelScale, this.orbit.halfWidth + (Dimens.margin * 2.0f), this.orbit.halfHeight);
        this.labels.draw(canvas);
        return true;
    }

    private boolean drawReadout(Canvas canvas) {
        // No readout is drawn while the camera sits exactly at the origin or the orbit is
        // animating.
        if ((this.orbit.camX == 0.0f && this.orbit.camY == 0.0f && this.orbit.camZ == 0.0f) || this.orbit.isAnimating()) {
            return false;
        }
        this.textPaint.setColor(Color.GRAY);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        // Fully qualified because the imported calc.NumberFormatter shares the simple name.
        String sx = be.selmeria.ui.NumberFormatter.format(this.orbit.camX);
        String sy = be.selmeria.ui.NumberFormatter.format(this.orbit.camY);
        String sz = be.selmeria.ui.NumberFormatter.format(this.orbit.camZ);
        // Rows step up from the bottom one textSize apart with a quarter-textSize inset. Baselines
        // sit at viewHeight minus 3.25, 2.25, 1.25 and 0.25 text sizes, so with textSize 40 the x
        // row is 130 px above the edge.
        canvas.drawText("x: " + sx, textSize / 4.0f, this.orbit.viewHeight - ((textSize * 13.0f) / 4.0f), this.textPaint);
        canvas.drawText("y: " + sy, textSize / 4.0f, this.orbit.viewHeight - ((textSize * 9.0f) / 4.0f), this.textPaint);
        canvas.drawText("z: " + sz, textSize / 4.0f, this.orbit.viewHeight - ((textSize * 5.0f) / 4.0f), this.textPaint);
        canvas.drawText(DisplayView.doubleTapMessage, textSize / 4.0f, this.orbit.viewHeight - (textSize / 4.0f), this.textPaint);
        return true;
    }

    @Override
    public void reset() {
        this.path.reset();
        this.labels.clear();
    }

    void setLabelScale(float scale) {
        this.labelScale = scale;
    }

    @Override
    public void draw(Canvas canvas, boolean paused) {
        drawAxes(canvas);
        drawReadout(canvas);
    }
}
