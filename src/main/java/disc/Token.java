/*
 * A blockchain contract for a token tied to a state contract id, reported as either bound or
 * unbound.
 */
package disc;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Token extends BlockchainContract {
    boolean isBound();

    @NonNull
    String getStateContractId();
}
