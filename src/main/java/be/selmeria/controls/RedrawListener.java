package be.selmeria.controls;

/**
 * Notified by DisplayView each time a touch gesture starts on the graph surface.
 */
public interface RedrawListener {

	void onRedraw();

}
