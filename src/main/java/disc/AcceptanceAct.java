/*
 * Describes an acceptance act between a customer party and a performer party for a given amount,
 * registered like any blockchain contract. Each side's signature is tracked as a nullable
 * timestamp, and signWith takes the private key used to sign.
 */
package disc;

import java.math.BigDecimal;
import java.security.PrivateKey;
import java.time.ZonedDateTime;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface AcceptanceAct extends BlockchainContract {
    @NonNull
    Party customerParty();
    @NonNull
    Party performerParty();
    @NonNull
    BigDecimal getAmount();
    @NonNull
    ZonedDateTime createdAt();
    @Nullable
    ZonedDateTime signedByCustomerAt();
    @Nullable
    ZonedDateTime signedByPerformerAt();
    /**
     * A side counts as signed exactly when its signing timestamp is non-null; there is no separate
     * flag.
     */
    default boolean isSignedByCustomer() {
        return signedByCustomerAt() != null;
    }
    default boolean isSignedByPerformer() {
        return signedByPerformerAt() != null;
    }
    void signWith(@NonNull PrivateKey privateKey);
}
