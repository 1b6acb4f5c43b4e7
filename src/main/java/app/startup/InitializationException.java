/*
 * Unchecked wrapper that carries the cause of a failed startup.
 */
package app.startup;

public final class InitializationException extends RuntimeException {
    public InitializationException(Throwable cause) {
        super(cause);
    }
}
