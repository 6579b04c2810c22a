package disc;

import disc.errors.NetworkException;
import disc.errors.RegistrationException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface BlockchainContract {
    // id returned by blockchain
    @NonNull
    String getBlockchainId();

    // internal id (e.g. id of root contracts)  int DISC.
    // Possibly unknown if the root contract has not been registered in blockchain yet
    @NonNull
    String getOriginBlockchainId();

    /**
     * Never null; this binary form is what DISC.unpackBlockchainContract takes.
     */
    @NonNull
    byte[] getBlockchainContractBinary();

    boolean isApprovedByBlockchain();

    /**
     * Network and registration failures arrive as separate checked exceptions, both subclasses of
     * ContractsException.
     */
    void registerInBlockchain() throws RegistrationException, NetworkException;

    /**
     * Discards local version and reads current from DISC, which can be unpacked with {@link DISC#unpackBlockchainContract}
     * In case contract revoked returns null
     */
    @Nullable
    <T extends BlockchainContract> T refresh();
}
