package be.selmeria.gesture;

/**
 * Abstract base representing a class holding a projector. */
public abstract class ProjectorHolder {

    /** Instance of a projector. */
    protected final Projector projector = new Projector();
}
