/*
 * Declared by Party when creating payments or repayment contracts; its constructors are
 * package-private, so only code in disc.errors can create it.
 */
package disc.errors;

public class InsufficientFundsException extends ContractsException {
    InsufficientFundsException(String text, Throwable value) {
        super(text, value);
    }

    InsufficientFundsException(String text) {
        super(text);
    }
}
