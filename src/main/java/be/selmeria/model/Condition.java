/*
 * A single boolean test whose evaluation may throw any checked exception.
 */
package be.selmeria.model;

public interface Condition {
    boolean apply() throws Exception;
}
