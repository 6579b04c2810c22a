/*
 * Models a party as a blockchain contract with its own public key, balance and payment history,
 * and acts as the factory for what it issues: child parties, advance and provision payments,
 * acceptance acts and repayment contracts. The payment and repayment creators take the signing
 * private key and may throw InsufficientFundsException. Acceptance acts are created without a key.
 */
package disc;

import com.icodici.crypto.PrivateKey;
import com.icodici.crypto.PublicKey;

import disc.errors.InsufficientFundsException;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface Party extends BlockchainContract {
    @NonNull
    String getId();
    @NonNull
    String getName();
    @NonNull
    String getStateContractId();
    /**
     * Null when the party has no parent.
     */
    @Nullable
    Party getParentParty();
    @NonNull
    PublicKey getPublicKey();
    /**
     * Derived from the public key's long address on each call rather than stored.
     */
    @NonNull
    default String getKeyAddress() {
        return getPublicKey().getLongAddress().toString();
    }
    @NonNull
    Balance getBalance();

    Party createParty(@NonNull PrivateKey privateKey, @NonNull String name, @NonNull PublicKey publicKey);
    /**
     * Advance and provision payments take identical arguments and differ only in the kind of
     * payment returned, matching the two PaymentHistory entry types.
     */
    AdvancePayment createAdvancePayment(@NonNull PrivateKey privateKey, @NonNull Party recipient, @NonNull BigDecimal amount, @NonNull ZonedDateTime scheduledAt, @NonNull String subcontractId) throws InsufficientFundsException;
    ProvisionPayment createProvisionPayment(@NonNull PrivateKey privateKey, @NonNull Party recipient, @NonNull BigDecimal amount, @NonNull ZonedDateTime scheduledAt, @NonNull String subcontractId) throws InsufficientFundsException;
    AcceptanceAct createAcceptanceAct(@NonNull Party party, @NonNull BigDecimal amount, @NonNull String subcontractId, @NonNull String description);
    @NonNull
    PaymentHistory getPaymentHistory();
    @NonNull
    RepaymentContract createRepaymentContract(@NonNull PrivateKey privateKey, @NonNull BigDecimal amount) throws InsufficientFundsException;
}
