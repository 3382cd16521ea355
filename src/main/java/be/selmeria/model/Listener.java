package be.selmeria.model;

public interface Listener {
    /**
     * aspectT says whether the item's color, visibility or shape changed.
     */
    void onChanged(ModelItem subjectT, Aspect aspectT);

    enum Aspect {
        COLOR,
        VISIBILITY,
        SHAPE
    }
}
