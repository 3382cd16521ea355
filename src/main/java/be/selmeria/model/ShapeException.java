/*
 * Checked exception that carries only a message, with no cause.
 */
package be.selmeria.model;

public class ShapeException extends Exception {

    public ShapeException(String message) {
        super(message);
    }

}
