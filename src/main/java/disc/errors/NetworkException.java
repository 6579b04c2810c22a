/*
 * Declared by registerInBlockchain and RepaymentContract.approve; it can be constructed only
 * within disc.errors.
 */
package disc.errors;

public class NetworkException extends ContractsException {
    NetworkException(String text, Throwable value) {
        super(text, value);
    }

    NetworkException(String text) {
        super(text);
    }
}
