/*
 * Guard helpers: callers pass a condition that must hold, and a false one throws
 * IllegalArgumentException, carrying the message in the two-argument form.
 */
package validation;

public final class Preconditions {

    /**
     * Throws IllegalArgumentException when the expression is false.
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Throws IllegalArgumentException with the given message when the expression is false.
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
