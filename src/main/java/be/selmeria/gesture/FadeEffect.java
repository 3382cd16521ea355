/*
 * Holds one shared fade value, volatile so a write on one thread is seen on others.
 */
package be.selmeria.gesture;

/**
 * The strength of the fade-in of a new picture, from 0 (none yet) to 1 (fully shown).
 */
public final class FadeEffect {
    private static volatile float fade = 1;

    public static void setFade(float progress) {
        fade = progress;
    }
}
