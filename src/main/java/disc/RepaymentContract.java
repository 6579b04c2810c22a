/*
 * Represents a repayment of an amount by a party, created through Party.createRepaymentContract
 * and listed per state contract by DISC.
 */
package disc;

import com.icodici.crypto.PrivateKey;

import disc.errors.NetworkException;
import disc.errors.RegistrationException;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface RepaymentContract extends BlockchainContract {
    @NonNull
    BigDecimal getAmount();
    /**
     * Null while the contract has no approval time; approve signs with a private key and can fail
     * with network or registration errors.
     */
    @Nullable
    ZonedDateTime getApprovedAt();
    void approve(@NonNull PrivateKey privateKey) throws NetworkException, RegistrationException;
    @NonNull
    Party getParty();
}
