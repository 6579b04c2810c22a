/*
 * Entry facade of the client. Every operation except the API version lookup is forwarded to a
 * DiscImpl built in the constructor from the root URL and application key. Callers construct it,
 * use contract lookups, emission, repayment queries and event subscriptions, then call close,
 * which is passed on to the same implementation. The API version is read once from a classpath
 * resource and cached in a static field shared by all instances.
 */
package disc;

import com.icodici.crypto.PrivateKey;
import com.icodici.disc.i2.dip.BackendVersion;

import disc.api.impl.DiscImpl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Properties;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DISC {
    /**
     * Cached API version. Null means not yet loaded; after the first call it holds either the
     * resource value or UNKNOWN.
     */
    private static String version = null;

    private DiscImpl impl;

    @NonNull
    public String getApiVersion() {
        if (version == null) {
            Properties p = new Properties();
            try (InputStream in = DISC.class.getResourceAsStream("/version.properties")) {
                p.load(in);
                version = p.getProperty("version");
                // A resource without a version key falls back to UNKNOWN, so a completed call
                // never returns null.
                if (version == null)
                    version = "UNKNOWN";
            } catch (IOException e) {
                version = "UNKNOWN";
            }
        }
        return version;
    }

    public DISC(@Nullable String rootUrl, PrivateKey appKey) {
        impl = new DiscImpl(rootUrl, appKey);
    }

    public BackendVersion backendVersion() {
        return impl.backendVersion();
    }

    public void close() {
        impl.close();
    }

    public InitialEmissionContract initialEmission(String partyName, String stateContractId, BigDecimal initialAmount, PrivateKey rootKey) {
        return impl.createInitialEmission(partyName, stateContractId, initialAmount, rootKey);
    }

    public List<RepaymentContract> getRepaymentContratcs(@NonNull String stateContractId) {
        return impl.getRepaymentContracts(stateContractId);
    }

    public <T extends BlockchainContract> T unpackBlockchainContract(byte[] binaryContract) {
        return (T) impl.unpackBlockchainContract(binaryContract);
    }

    /**
     * Returns null when the implementation finds no contract for the id; the result type T is
     * inferred at the call site.
     */
    @Nullable
    public <T extends BlockchainContract> T getContractByBlockchainId(String blockchainId) {
        return impl.getContractById(blockchainId);
    }

    @Nullable
    public <T extends BlockchainContract> T getContractByBlockchainOriginId(String blockchainOriginId) {
        return impl.getContractByOrigin(blockchainOriginId);
    }


    public interface EventSubscriberId {
        void unsubscribe();
    }

    public interface Event {
        Long getSerial();
        Instant getCreatedAt();
    }


    /**
     * Takes the last serial the caller already received, so a caller that stores Event.getSerial
     * can pass it back here; the returned handle offers unsubscribe.
     */
    public EventSubscriberId subscribeToEventsSince(Long lastReceivedSerial, Function1<Event, Unit> listener) {
        return impl.subscribeToEventsSince(lastReceivedSerial, listener);
    }

    /**
     * Carries the same data as backendVersion but reduced to its version string; each call queries
     * the implementation again.
     */
    public String getBackendVersion() {
        return impl.backendVersion().getVersion();
    }


    public void deleteTestPartyByName(String name) {
        impl.deleteTestPartyByName(name);
    }
}
