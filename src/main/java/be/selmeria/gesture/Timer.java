/*
 * One-shot countdown on System.nanoTime: start arms it for durationMs, multiplied as a long so
 * large values cannot overflow int. isRunning stays true until the deadline, then disarms.
 */
package be.selmeria.gesture;

public class Timer {
    private boolean active = false;
    private long deadline = 0L;

    public void start(int durationMs) {
        this.deadline = System.nanoTime() + (durationMs * 1000000L);
        this.active = true;
    }

    public boolean isRunning() {
        if (!this.active) {
            return false;
        }
        if (System.nanoTime() >= this.deadline) {
            this.active = false;
            return false;
        }
        return true;
    }
}
