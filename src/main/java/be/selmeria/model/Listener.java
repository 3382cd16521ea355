package be.selmeria.model;

public interface Listener {
    /**
     * aspect says whether the item's color, visibility or shape changed.
     */
    void onChanged(ModelItem item, Aspect aspect);

    enum Aspect {
        COLOR,
        VISIBILITY,
        SHAPE
    }
}
