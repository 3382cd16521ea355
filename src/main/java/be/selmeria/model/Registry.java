/*
 * Static, process-wide store of every model item in insertion order, plus category lists of the
 * shapes. add appends to items, routes a ThreadedShape into the matching lists, gives it a color
 * if it has none, reapplies sampling limits and tells listeners the new index. removeAt and remove
 * undo the routing through detach, dispose the item and report the old index. setCharReserved
 * switches shapes into or out of fast mode as chars are reserved and released. All lists are
 * copy-on-write, so readers may iterate while items are added or removed.
 */
package be.selmeria.model;

import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.Drawable;
import be.selmeria.model.curve.ImplicitPlot;
import be.selmeria.model.curve.TiledPlot;
import be.selmeria.model.space.Plottable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Registry {
    /**
     * The views returned by the getters are unmodifiable wrappers over these live lists, so
     * callers see later additions and removals.
     */
    private static final List<CartesianPlot> cartesianPlots = new CopyOnWriteArrayList<>();
    private static final List<TiledPlot> tiledPlots = new CopyOnWriteArrayList<>();
    private static final List<ImplicitPlot> implicitPlots = new CopyOnWriteArrayList<>();
    private static final List<ThreadedShape> drawables = new CopyOnWriteArrayList<>();
    private static final List<ThreadedShape> plottables = new CopyOnWriteArrayList<>();
    private static final List<ThreadedShape> shapes = new CopyOnWriteArrayList<>();
    private static final List<ModelItem> items = new CopyOnWriteArrayList<>();
    /**
     * A plain HashSet; every access in this class is synchronized on the set itself.
     */
    private static final Set<Character> reservedChars = new HashSet<>();
    private static final Set<RegistryListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * add treats a color of -1 as unassigned, and with this default one-entry pool nextColor
     * returns that same -1.
     */
    private static int[] colorPool = new int[]{-1};

    /**
     * Only drawables and plottables are counted. A ThreadedShape that is neither Drawable nor
     * Plottable is never counted.
     */
    public static int countOfKind(FunctionKinds.Category category) {
        int c = 0;

        for (ThreadedShape shape : drawables) {
            if (shape.getShapeType() == category) {
                ++c;
            }
        }

        for (ThreadedShape shape : plottables) {
            if (shape.getShapeType() == category) {
                ++c;
            }
        }

        return c;
    }

    public static List<CartesianPlot> getCartesianPlots() {
        return Collections.unmodifiableList(cartesianPlots);
    }

    /**
     * Returns early when the char is already in the requested state, so repeated calls don't
     * rescan the shapes.
     */
    public static void setCharReserved(char variable, boolean reserved) {
        synchronized (reservedChars) {
            if (reserved && reservedChars.contains(variable)) {
                return;
            }

            if (!reserved && !reservedChars.contains(variable)) {
                return;
            }

            if (reserved) {
                reservedChars.add(variable);

                // Reserving puts every layer that uses the char as a variable or color in fast
                // mode.
                for (ThreadedShape shape : shapes) {
                    if (shape.dependsOnVariable(variable) || shape.dependsOnColor(variable)) {
                        shape.setFastMode(true);
                    }
                }
            } else {
                reservedChars.remove(variable);

                // Releasing ends a layer's fast mode only if it depends on no other char that is
                // still reserved.
                for (ThreadedShape shape : shapes) {
                    if (shape.isFastMode() && !shape.dependsOnAnyOf(reservedChars)) {
                        shape.setFastMode(false);
                    }
                }
            }
        }
    }

    private static void notifyAdded(int pos, ModelItem shape) {
        for (RegistryListener lis : listeners) {
            lis.onItemAdded(pos, shape);
        }
    }

    /**
     * Replays every existing item with its index, so a late listener sees the same sequence as one
     * registered from the start; a second registration of the same listener does nothing.
     */
    public static void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);

            for (int i = 0; i < items.size(); ++i) {
                listener.onItemAdded(i, items.get(i));
            }
        }
    }

    /**
     * Passes each given item to add in list order. For a shape, the color read before add is
     * written back afterwards, so the color that add assigns automatically is replaced by the
     * earlier one.
     */
    public static void reorder(List<ModelItem> items) {
        for (ModelItem item : items) {
            if (item instanceof ThreadedShape) {
                ThreadedShape shape = (ThreadedShape) item;
                int color = shape.getColor();
                add(item);
                shape.setColor(color);
            } else {
                add(item);
            }
        }
    }

    public static void setColorPool(int[] pool) {
        colorPool = pool;
    }

    /**
     * Order matters: the item leaves items first, then its category lists, and only then are
     * listeners told the index it had. An index out of range returns false and changes nothing.
     */
    public static boolean removeAt(int i) {
        if (i >= 0 && i < items.size()) {
            ModelItem item = items.remove(i);
            detach(item);
            notifyRemoved(i, item);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns true. The index reported to listeners is the item's position at the end of
     * items.
     */
    public static boolean add(ModelItem item) {
        items.add(item);
        if (item instanceof ThreadedShape) {
            shapes.add((ThreadedShape) item);
            // CartesianPlot and TiledPlot go to exclusive lists, and ImplicitPlot items also land
            // in tiledPlots.
            if (item instanceof CartesianPlot) {
                // The category lists match the ones detach removes from, so routing here and there
                // must stay in step.
                cartesianPlots.add((CartesianPlot) item);
            } else if (item instanceof TiledPlot) {
                tiledPlots.add((TiledPlot) item);
                if (item instanceof ImplicitPlot) {
                    implicitPlots.add((ImplicitPlot) item);
                }
            }

            // A shape that is both Drawable and Plottable goes to drawables only.
            if (item instanceof Drawable) {
                drawables.add((ThreadedShape) item);
            } else if (item instanceof Plottable) {
                plottables.add((ThreadedShape) item);
            }

            // This runs after the item is in items, which nextColor relies on, because its scan
            // skips the last item.
            if (((ThreadedShape) item).getColor() == -1) {
                ((ThreadedShape) item).setColor(nextColor());
            }

            // Runs again whenever the set of shapes changes; detach does the same.
            SamplingAdjuster.applySamplingLimits();
        }

        notifyAdded(items.size() - 1, item);
        return true;
    }

    public static boolean removeListener(Object listener) {
        return listener instanceof RegistryListener && listeners.remove(listener);
    }

    public static List<TiledPlot> getTiledPlots() {
        return Collections.unmodifiableList(tiledPlots);
    }

    private static void notifyRemoved(int pos, ModelItem shape) {
        for (RegistryListener sl : listeners) {
            sl.onItemRemoved(pos, shape);
        }
    }

    /**
     * indexOf uses equals, so this finds an item by instanceId.
     */
    public static boolean remove(ModelItem item) {
        int i = items.indexOf(item);
        return i != -1 && removeAt(i);
    }

    public static List<ImplicitPlot> getImplicitPlots() {
        return Collections.unmodifiableList(implicitPlots);
    }

    /**
     * dirty is true if any list held the item. dispose runs even if no list held it.
     */
    private static boolean detach(ModelItem item) {
        boolean dirty = false;
        boolean isShape = item instanceof ThreadedShape;
        if (isShape) {
            dirty |= shapes.remove(item);
        }

        if (item instanceof CartesianPlot) {
            dirty |= cartesianPlots.remove(item);
        } else if (item instanceof TiledPlot) {
            dirty |= tiledPlots.remove(item);
            if (item instanceof ImplicitPlot) {
                dirty |= implicitPlots.remove(item);
            }
        }

        if (item instanceof Drawable) {
            dirty |= drawables.remove(item);
        } else if (item instanceof Plottable) {
            dirty |= plottables.remove(item);
        }

        item.dispose();
        if (isShape) {
            SamplingAdjuster.applySamplingLimits();
        }

        return dirty;
    }

    public static List<ThreadedShape> getDrawables() {
        return Collections.unmodifiableList(drawables);
    }

    public static List<ThreadedShape> getPlottables() {
        return Collections.unmodifiableList(plottables);
    }

    public static List<ModelItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    public static int getCartesianPlotCount() {
        return cartesianPlots.size();
    }

    public static int getTiledPlotCount() {
        return tiledPlots.size();
    }

    public static int getImplicitPlotCount() {
        return implicitPlots.size();
    }

    public static int getDrawableCount() {
        return drawables.size();
    }

    public static int getItemCount() {
        return items.size();
    }

    /**
     * While items fit the pool, this returns the first pool value not used as a color by any item
     * except the last one (the item being added). If all are used, it returns the first pool
     * value. Beyond that, values cycle: with 4 pool values and 6 items it returns colorPool[2].
     */
    private static int nextColor() {
        int first = colorPool[0];
        // items.size() already counts the item being added.
        if (items.size() <= colorPool.length) {
            for (int cand : colorPool) {
                boolean used = false;

                for (int j = 0; j < items.size() - 1; ++j) {
                    ModelItem item = items.get(j);
                    if (item instanceof ThreadedShape && ((ThreadedShape) item).getColor() == cand) {
                        used = true;
                        break;
                    }
                }

                if (!used) {
                    return cand;
                }
            }

            return first;
        } else {
            // With 4 pool values and 6 items, 6 % 4 = 2 gives colorPool[2].
            return colorPool[items.size() % colorPool.length];
        }
    }

    private static void resetListeners() {
        for (RegistryListener sl : listeners) {
            sl.onReset();
        }

    }

    static {
        // Runs once when the class loads.
        resetListeners();
    }
}
