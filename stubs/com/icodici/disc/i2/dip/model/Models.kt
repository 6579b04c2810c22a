/*
 * Stand-in for the maker's DISC backend contract models (not served): typed views of a contract's
 * state.
 */
package com.icodici.disc.i2.dip.model

import com.icodici.crypto.PrivateKey
import com.icodici.crypto.PublicKey
import com.icodici.universa.contract.Contract
import com.icodici.universa.contract.HashId

import java.math.BigDecimal
import java.time.ZonedDateTime

import kotlinx.serialization.Serializable

interface SmartContract {
    val contract: Contract
}

fun SmartContract(contract: Contract): SmartContract = object : SmartContract {
    override val contract = contract
}

val SmartContract.id get() = contract.id
val SmartContract.optType get() = contract.state["type"]
val SmartContract.type get() = optType ?: "contract"

fun seal(sc: SmartContract) = sc.contract.seal()
fun SmartContract.signBy(key: PrivateKey) = contract.sign(key)
@JvmName("signSmartContractBy")
fun signBy(sc: SmartContract, key: PrivateKey) = sc.signBy(key)

@Serializable
class PartyContract(override val contract: Contract) : SmartContract {
    val partyName get() = contract.state["name"]
    val stateContractId get() = contract.state["stateContractId"]
    val initialAmount get() = contract.state["initialAmount"]?.toBigDecimal()
    val isRoot get() = contract.state["root"]?.toBoolean()
    val ownerPublicKey get() = contract.state["ownerKey"]?.let(PublicKey::unpack)
    var parentPartyHashId: HashId?
        get() = contract.state["parent"]?.let(::HashId)
        set(value) { value?.let { contract.state["parent"] = it.toBase64String() } }

    companion object {
        const val type = "party"

        private fun create(name: String, stateContractId: String, key: PublicKey, root: Boolean) = PartyContract(Contract().apply {
            state += mapOf("type" to type, "name" to name, "stateContractId" to stateContractId, "root" to root.toString(),
                "owner" to key.longAddress.toString(), "ownerKey" to key.pack())
        })

        fun createRoot(name: String, stateContractId: String, initialAmount: BigDecimal, key: PublicKey) =
            create(name, stateContractId, key, true).also { it.contract.state["initialAmount"] = initialAmount.toPlainString() }

        fun createSubcontract(name: String, stateContractId: String, key: PublicKey, issuerKey: PrivateKey) =
            create(name, stateContractId, key, false).also { it.contract.keysToSignWith += issuerKey }
    }
}

@Serializable
class AdvancePaymentContract(override val contract: Contract) : SmartContract {
    val payingPartyId get() = contract.state["payer"]?.let(::HashId)
    val receivingPartyId get() = contract.state["recipient"]?.let(::HashId)
    var amount
        get() = contract.state["amount"]?.toBigDecimal()
        set(value) { contract.state["amount"] = value!!.toPlainString() }
    val subcontractId get() = contract.state["subcontractId"]
    var scheduledAt
        get() = contract.state["scheduledAt"]?.let(ZonedDateTime::parse)
        set(value) { contract.state["scheduledAt"] = value.toString() }
}

@Serializable
class RepaymentContract(override val contract: Contract) : SmartContract {
    val partyId get() = contract.state["party"]?.let(::HashId)
    val amount get() = contract.state["amount"]?.toBigDecimal()

    companion object {
        const val type = "repayment"
    }
}

@Serializable
class AcceptanceActContract(override val contract: Contract) : SmartContract {
    val customerId get() = contract.state["customer"]?.let(::HashId)
    val performerId get() = contract.state["performer"]?.let(::HashId)
    val amount get() = contract.state["amount"]?.toBigDecimal()
    val createdAt get() = contract.state["createdAt"]?.let(ZonedDateTime::parse)

    companion object {
        const val type = "act"
    }
}
