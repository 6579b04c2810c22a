/*
 * Holds an emission's state contract and amount; approve(key) yields the Party.
 */
package disc

import com.icodici.crypto.PrivateKey

import java.math.BigDecimal

interface InitialEmissionContract : BlockchainContract {
    val stateContractId: String
    fun initialAmount(): BigDecimal
    fun approve(key: PrivateKey): Party
}
