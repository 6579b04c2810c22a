/*
 * Describes a payment from a payer to a recipient party for an amount at a scheduled time under a
 * subcontract id, and reports how much has been transferred so far.
 */
package disc;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ScheduledPayment extends BlockchainContract {
    @NonNull
    Party getRecipientParty();
    @NonNull
    Party getPayerParty();
    @NonNull
    BigDecimal getAmount();
    @NonNull
    String getSubcontractId();
    @NonNull
    ZonedDateTime scheduledAt();
    @NonNull
    BigDecimal getTransferredAmount();
}
