/*
 * Defines the serializable payload variants, each wrapping one contract model. Only
 * InitialEmission has behaviour: it bundles the party contract and a newly minted token into one
 * compound contract, then seals it.
 */
package disc.api.impl

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.model.AcceptanceActContract
import com.icodici.disc.i2.dip.model.AdvancePaymentContract
import com.icodici.disc.i2.dip.model.PartyContract
import com.icodici.disc.i2.dip.model.RepaymentContract
import com.icodici.tools.getBd
import com.icodici.universa.contract.Contract
import com.icodici.universa.contract.ContractsService
import com.icodici.universa.contract.helpers.Compound

import java.time.ZonedDateTime

import kotlinx.serialization.Serializable

@Serializable
sealed class BCPayload {
    @Serializable
    class InitialEmission(val partyContract: PartyContract): BCPayload() {
        fun createInitialTokenCompound(bankKey: PrivateKey): Contract {
            // A null simple address means the owner role is not a single key, so the emission is
            // rejected.
            val ownerKeyAddress = partyContract.contract.owner.simpleAddress
                ?: throw IllegalArgumentException("владелец токена должен быть единственным ключом")
            // Kotlin's first throws NoSuchElementException if no sealing key matches the owner
            // address.
            val ownerPublicKey = partyContract.contract.sealedByKeys.first { ownerKeyAddress.isMatchingKey(it) }
            return Compound().run {
                addContract("party", partyContract.contract, null)
                partyContract.initialAmount.let {
                    // A null, zero or negative initial amount throws.
                    if(it != null && it > getBd(0)) {
                        // The bank key is the issuer and the owner's public key is the holder; for
                        // stateContractId 7 the short name becomes "T_7".
                        val token = ContractsService.createMintableTokenContract(
                            setOf(bankKey), setOf(ownerPublicKey), it, getBd(1),
                            "T_${partyContract.stateContractId}", "токен #${partyContract.stateContractId}", null
                        )
                        // The expiry is set before sealing so that it is part of the signed token.
                        token.expiresAt = ZonedDateTime.now().plusYears(100)
                        token.seal()
                        addContract("token", token, null)
                    }
                    else
                        throw IllegalArgumentException("недопустимое значение начальной эмиссии [$it]")
                }
                // The compound is sealed only after both the party and token entries are added.
                compoundContract.also { it.seal() }
            }
        }
    }

    @Serializable
    class Party(val pc: PartyContract): BCPayload()

    @Serializable
    class AdvancePayment(val apc: AdvancePaymentContract): BCPayload()

    @Serializable
    class ProvisionPayment(val apc: AdvancePaymentContract): BCPayload()

    @Serializable
    class AcceptanceAct(val act: AcceptanceActContract): BCPayload()

    @Serializable
    class Repayment(val rc: RepaymentContract): BCPayload()
}
