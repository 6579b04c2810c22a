/*
 * A scheduled payment whose amount and due time can still be changed once it is registered.
 */
package disc;

import disc.errors.InsufficientFundsException;

import java.math.BigDecimal;
import java.security.PrivateKey;
import java.time.ZonedDateTime;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface AdvancePayment extends ScheduledPayment {
    /**
     * Returns the replacement contract; either key may be null, and a shortfall of funds throws
     * InsufficientFundsException.
     */
    @NonNull
    AdvancePayment updateContract(@NonNull BigDecimal amount, @NonNull ZonedDateTime scheduledAt, @Nullable PrivateKey issuingPrivateKey, @Nullable PrivateKey recipientPrivateKey) throws InsufficientFundsException;
}
