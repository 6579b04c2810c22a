/*
 * Checked base for the client's contract errors; the subclasses only chain a message and an
 * optional cause to it.
 */
package disc.errors;

public class ContractsException extends Exception {
    ContractsException(String text, Throwable value) {
        super(text, value);
    }

    /**
     * The message-only form passes a null cause.
     */
    ContractsException(String text) {
        super(text, null);
    }
}
