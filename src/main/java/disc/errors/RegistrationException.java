/*
 * Declared by registerInBlockchain and RepaymentContract.approve; like its siblings, its
 * constructors are package-private.
 */
package disc.errors;

public class RegistrationException extends ContractsException {
    RegistrationException(String text, Throwable value) {
        super(text, value);
    }

    RegistrationException(String text) {
        super(text);
    }
}
