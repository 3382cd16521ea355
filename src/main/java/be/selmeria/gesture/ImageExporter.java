/*
 * Renders a chart into a new bitmap of the requested size and writes a legend down its left side.
 * The legend lists each visible shape in its own color, then the definitions those shapes depend
 * on, then each variable's current value, both in gray. The bitmap is handed to ImageSaver and its
 * result string is returned; a non-positive size returns a message instead.
 */
package be.selmeria.gesture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import be.selmeria.calc.NumberFormatter;
import be.selmeria.engine.variables.Definition;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.model.Registry;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.CartesianPlot;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("Convert2Diamond")
public final class ImageExporter {

    static String exportImage(ChartRenderer view, int w, int h, String destDir, String filename) {
        if (w > 0 && h > 0) {
            List<ThreadedShape> shapes;
            // The list is copied so hidden shapes can be dropped without touching the Registry.
            // Other view types get an empty list, so only the chart itself is drawn.
            if(view instanceof RealGraphView)
                shapes = new LinkedList<ThreadedShape>(Registry.getDrawables());
            else if(view instanceof ComplexGraphView)
                shapes = new LinkedList<ThreadedShape>(Registry.getPlottables());
            else shapes = Collections.emptyList();

            // Walking backwards keeps the indices still to be visited valid as items are removed.
            for(int i = shapes.size() - 1; i >= 0; --i) {
                ThreadedShape shape = shapes.get(i);
                if (shape.isHidden()) shapes.remove(i);
            }

            Set<Definition> dependencies = new HashSet<Definition>();
            Set<Character> allVars = new HashSet<Character>();
            for(ThreadedShape shape : shapes) {
                dependencies.addAll(shape.getDependencies());
                allVars.addAll(shape.getAllVariables());
            }

            // a plot's own bound variable is not listed as a dependency
            for(ThreadedShape shape : shapes) {
                if(shape instanceof CartesianPlot) {
                    // Breaking after the first removal stops the iterator before it sees the
                    // change, and removes at most one matching definition per plot.
                    for(Definition dep : dependencies) {
                        if(((CartesianPlot) shape).getBoundChar().charValue() == dep.getVariable()) {
                            dependencies.remove(dep);
                            break;
                        }
                    }
                }
            }

            int columns = (allVars.size() + 1) / 2;

            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas graphics = new Canvas(result);
            Paint pen = new Paint();

            pen.setTextAlign(Paint.Align.LEFT);
            pen.setAntiAlias(true);
            pen.setTextSize(Dimens.textSize * 1.3F);
            pen.setStyle(Paint.Style.FILL);
            view.draw(graphics, true);

            // Each legend line advances by the enlarged text height plus a 14-pixel gap, starting
            // one text height below a 14-pixel margin.
            float y = 14 + Dimens.textSize;

            for(ThreadedShape shape : shapes) {
                pen.setColor(shape.getColor());
                graphics.drawText(shape.describe(), 14, y, pen);
                y += Dimens.textSize * 1.3F;
                y += 14;
            }

            pen.setColor(Color.GRAY);
            for(Definition dep : dependencies) {
                graphics.drawText(dep.describe(), 14, y, pen);
                y += Dimens.textSize * 1.3F;
                y += 14;
            }

            for(char var : allVars) {
                graphics.drawText(var + "=" + NumberFormatter.formatAuto(VariableManager.getValue(var)), 14, y, pen);
                y += Dimens.textSize * 1.3F;
                y += 14;
            }

            return ImageSaver.save(result, destDir, filename);
        }
        return "Display is invisible";
    }
}
