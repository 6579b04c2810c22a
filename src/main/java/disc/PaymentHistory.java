/*
 * Read-only view of a party's past payments. Each entry records the payment kind, amount, the
 * scheduled payment it came from, when it was performed and the acceptance acts attached to it.
 */
package disc;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface PaymentHistory {
    @NonNull
    Party getOwner();
    /**
     * Only these two kinds exist, matching Party's createAdvancePayment and
     * createProvisionPayment.
     */
    enum EntryType {
        ADVANCE_PAYMENT, PROVISION_PAYMENT
    }
    interface Entry {
        @NonNull
        EntryType getType();
        @NonNull
        BigDecimal amount();
        @NonNull
        ScheduledPayment getPayment();
        @NonNull
        ZonedDateTime performedAt();
        @NonNull
        List<AcceptanceAct> acceptanceActs();
    }
    @NonNull
    List<Entry> getEntries();
}
