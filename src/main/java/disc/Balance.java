/*
 * Exposes token totals split into bound and unbound amounts, with a recalculation hook.
 */
package disc;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Balance {
    @NonNull
    BigDecimal boundTokensTotal();
    @NonNull
    BigDecimal unboundTokensTotal();

    void recalcuate();
}
