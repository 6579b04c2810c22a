/*
 * Stand-ins for the maker's DISC network client and backend server (not served). The client's
 * adapter reaches a backend that lives in this JVM: one ledger per URL (a null URL: the default
 * one), keeping the backend's rules.
 */
package com.icodici.disc.i2.dip

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.model.AcceptanceActContract
import com.icodici.disc.i2.dip.model.AdvancePaymentContract
import com.icodici.disc.i2.dip.model.PartyContract
import com.icodici.disc.i2.dip.model.RepaymentContract
import com.icodici.disc.i2.dip.model.SmartContract
import com.icodici.disc.i2.dip.model.optType
import com.icodici.universa.contract.Contract
import com.icodici.universa.contract.helpers.Compound

import java.math.BigDecimal
import java.math.BigDecimal.ZERO
import java.time.Instant
import java.time.ZonedDateTime

class NetClient(private val url: String?, private val key: PrivateKey) {
    private var closed = false

    suspend fun adapter() = synchronized(ledgers) { check(!closed) { "the client is closed" }; ledgers.getOrPut(url) { Adapter() } }

    fun close() { closed = true }

    private companion object {
        val ledgers = HashMap<String?, Adapter>()
    }
}

class BackendVersion(val version: String)

class Balance(val boundTotal: BigDecimal, val unboundTotal: BigDecimal)

class ScheduledPaymentCreateArgs(
    val payerId: String, val amount: BigDecimal, val scheduledAt: ZonedDateTime, val recipientId: String, val subcontractId: String
)

class ScheduledPaymentState(val transferredAmounht: BigDecimal, val performedAt: ZonedDateTime?)

class AcceptanceActState(val signedByCustomerAt: ZonedDateTime?, val signedByPerformerAt: ZonedDateTime?)

class PaymentHistoryEntry(val payment: AdvancePaymentContract, val performedAt: ZonedDateTime, val acts: List<AcceptanceActContract>)

class Event(val serial: Long, val createdAt: Instant)

open class InternalErrorException(text: String) : RuntimeException(text)

class InsufficientTokensException(text: String) : InternalErrorException(text)

/** The backend: before each call it performs the payments that are due. */
class Adapter internal constructor() {
    private class Tokens(var bound: BigDecimal = ZERO, var unbound: BigDecimal = ZERO)

    private val contracts = LinkedHashMap<String, Contract>()
    private val revoked = HashSet<String>()
    private val tokens = HashMap<String, Tokens>()
    /** When each payment was performed, in the order performed. */
    private val performed = LinkedHashMap<String, ZonedDateTime>()
    /** When each side signed, by contract id and side. */
    private val signed = HashMap<Pair<String, String>, ZonedDateTime>()
    /** Every registration (signatures and approvals register the signed contract) and performed payment. */
    private val events = ArrayList<Event>()
    private val paymentSubtypes = setOf("advance", "provision")

    private val Contract.key get() = id.toBase64String()
    private fun copy(c: Contract) = Contract.unpack(c.packed)
    private fun contract(id: String) = contracts[id] ?: throw IllegalArgumentException("unknown contract $id")
    private fun latest(origin: String) = contracts.entries.lastOrNull { (id, c) -> id !in revoked && c.origin.toBase64String() == origin }
        ?.value ?: throw IllegalArgumentException("unknown contract origin $origin")
    private fun party(id: String) = PartyContract(latest(id)).takeIf { it.optType == PartyContract.type }
        ?: throw IllegalArgumentException("unknown party $id")
    private fun tokens(partyId: String) = tokens.getOrPut(partyId) { Tokens() }
    /** The keys that signed the contract since it was registered last. */
    private fun newSigners(c: Contract) = c.sealedByKeys - contract(c.key).sealedByKeys
    /** Copies of the contracts not revoked, of the type, whose state field holds the value. */
    private fun inForce(type: String, field: String, value: String?) =
        contracts.filter { (id, c) -> id !in revoked && c.state["type"] == type && c.state[field] == value }.values.map(::copy)
    private fun register(c: Contract) { contracts[c.key] = copy(c); event() }
    private fun event() { events += Event(events.size + 1L, Instant.now()) }
    private fun refuse(text: String): Nothing = throw InternalErrorException(text)
    private fun <T> call(block: () -> T): T = synchronized(this) { performDue(); block() }

    private fun bind(partyId: String, amount: BigDecimal) = tokens(partyId).run {
        if (amount > unbound) throw InsufficientTokensException("insufficient funds: $amount asked, $unbound unbound")
        unbound -= amount
        bound += amount
    }

    private fun performDue() {
        val now = ZonedDateTime.now()
        for ((id, c) in contracts) {
            val p = AdvancePaymentContract(c)
            if (c.transactionalData["subtype"] in paymentSubtypes && id !in revoked && id !in performed && !p.scheduledAt!!.isAfter(now)) {
                tokens(p.payingPartyId!!.toBase64String()).bound -= p.amount!!
                tokens(p.receivingPartyId!!.toBase64String()).unbound += p.amount!!
                performed[id] = now
                event()
            }
        }
    }

    fun getEventsSince(serial: Long?) = call { events.drop((serial ?: 0).toInt()) }

    fun version() = call { BackendVersion("DISC backend stand-in 1.0") }

    fun getContractById(id: String) = call { SmartContract(copy(contract(id))) }

    fun getContractByOrigin(origin: String) = call { SmartContract(copy(latest(origin))) }

    fun isApprovedByBlockchain(id: String) = call { id in contracts && id !in revoked }

    fun deleteTestParty(name: String) = call {
        contracts.values.removeIf { PartyContract(it).run { optType == PartyContract.type && partyName == name } }
    }

    fun createInitialEmission(compound: SmartContract) = call {
        val parts = Compound(compound.contract)
        val party = PartyContract(parts.getContract("party"))
        val token = parts.getContract("token")
        val owner = party.ownerPublicKey
        if (party.isRoot != true || owner == null || owner !in party.contract.sealedByKeys ||
            token.owner.simpleAddress?.isMatchingKey(owner) != true || token.state["amount"]?.toBigDecimal() != party.initialAmount)
            refuse("an emission needs a root party sealed by its owner and a token of its amount owned by that key")
        register(party.contract)
        register(token)
        tokens(party.contract.key).unbound = party.initialAmount!!
        PartyContract(copy(party.contract))
    }

    fun getParentParty(id: String) = call {
        val parent = party(id).parentPartyHashId ?: throw IllegalArgumentException("a root party has no parent")
        PartyContract(copy(party(parent.toBase64String()).contract))
    }

    fun createParty(pc: PartyContract) = call {
        val parent = party(pc.parentPartyHashId?.toBase64String() ?: throw IllegalArgumentException("a party needs a parent"))
        if (parent.stateContractId != pc.stateContractId || parent.ownerPublicKey !in pc.contract.sealedByKeys)
            refuse("a party needs its parent's signature, in the parent's state contract")
        register(pc.contract)
        PartyContract(copy(pc.contract))
    }

    fun getBalance(partyId: String) = call { party(partyId); tokens(partyId).run { Balance(bound, unbound) } }

    fun createAdvancedPaymentContract(args: ScheduledPaymentCreateArgs, subtype: String) = call {
        AdvancePaymentContract(Contract().apply {
            transactionalData["subtype"] = subtype
            state += mapOf("payer" to args.payerId, "recipient" to args.recipientId, "amount" to args.amount.toPlainString(),
                "scheduledAt" to args.scheduledAt.toString(), "subcontractId" to args.subcontractId)
        })
    }

    fun registerAdvancedPaymentContract(apc: AdvancePaymentContract) = call {
        val payerId = apc.payingPartyId!!.toBase64String()
        party(apc.receivingPartyId!!.toBase64String())
        if (party(payerId).ownerPublicKey !in apc.contract.sealedByKeys) refuse("a payment needs the payer's signature")
        require(apc.amount!!.signum() > 0) { "a payment needs an amount above zero" }
        bind(payerId, apc.amount!!)
        register(apc.contract)
    }

    fun updateAdvancedPaymentContract(apc: AdvancePaymentContract) = call {
        val old = AdvancePaymentContract(latest(apc.contract.origin.toBase64String()))
        if (old.contract.key in performed) refuse("a performed payment can't be changed")
        val payerId = old.payingPartyId!!.toBase64String()
        val keys = apc.contract.sealedByKeys
        if ((apc.amount!! > old.amount || apc.scheduledAt!!.isBefore(old.scheduledAt)) && party(payerId).ownerPublicKey !in keys)
            refuse("a larger or earlier payment needs the payer's signature")
        if ((apc.amount!! < old.amount || apc.scheduledAt!!.isAfter(old.scheduledAt)) &&
            party(old.receivingPartyId!!.toBase64String()).ownerPublicKey !in keys)
            refuse("a smaller or later payment needs the recipient's signature")
        // the bound tokens follow the new amount
        bind(payerId, apc.amount!! - old.amount!!)
        revoked += old.contract.key
        register(apc.contract)
    }

    fun getAdvancedPaymentState(apc: AdvancePaymentContract) = call {
        val id = apc.contract.key
        contract(id)
        ScheduledPaymentState(if (id in performed) apc.amount!! else ZERO, performed[id])
    }

    fun createAcceptanceAct(customerId: String, performerId: String, amount: BigDecimal, subcontractId: String, description: String) = call {
        party(customerId)
        party(performerId)
        AcceptanceActContract(Contract().apply {
            state += mapOf("type" to AcceptanceActContract.type, "customer" to customerId, "performer" to performerId,
                "amount" to amount.toPlainString(), "subcontractId" to subcontractId, "description" to description,
                "createdAt" to ZonedDateTime.now().toString())
            register(this)
        })
    }

    fun signAcceptanceAct(act: AcceptanceActContract) = call {
        val keys = newSigners(act.contract)
        val sides = mapOf("customer" to act.customerId!!, "performer" to act.performerId!!)
            .filterValues { party(it.toBase64String()).ownerPublicKey in keys }
        if (sides.isEmpty()) refuse("an act is signed by its customer or its performer")
        register(act.contract)
        sides.keys.forEach { signed[act.contract.key to it] = ZonedDateTime.now() }
    }

    fun createRepaymentContract(partyId: String, amount: BigDecimal) = call {
        RepaymentContract(Contract().apply {
            state += mapOf("type" to RepaymentContract.type, "party" to partyId, "amount" to amount.toPlainString(),
                "stateContractId" to party(partyId).stateContractId!!)
        })
    }

    fun registerRepaymentContract(rc: RepaymentContract) = call {
        val partyId = rc.partyId!!.toBase64String()
        if (party(partyId).ownerPublicKey !in rc.contract.sealedByKeys) refuse("a repayment needs the party's signature")
        bind(partyId, rc.amount!!)
        register(rc.contract)
    }

    fun approveRepaymentContract(rc: RepaymentContract) = call {
        val partyId = rc.partyId!!.toBase64String()
        val root = generateSequence(party(partyId)) { it.parentPartyHashId?.let { parent -> party(parent.toBase64String()) } }.last()
        if (root.ownerPublicKey !in newSigners(rc.contract)) refuse("a repayment is approved once, by the root party's key")
        register(rc.contract)
        signed[rc.contract.key to "root"] = ZonedDateTime.now()
        tokens(partyId).bound -= rc.amount!!
        tokens(root.contract.key).unbound += rc.amount!!
    }

    fun getRepaymentApprovedAt(rc: RepaymentContract) = call { contract(rc.contract.key); signed[rc.contract.key to "root"] }

    fun getRepaymentContracts(stateContractId: String) = call {
        inForce(RepaymentContract.type, "stateContractId", stateContractId).map(::RepaymentContract)
    }

    /** The party's performed payments, as payer or recipient, oldest first, each with the acts of its subcontract id. */
    fun getPaymentHistory(partyId: String) = call {
        performed.map { (id, at) -> AdvancePaymentContract(copy(contract(id))) to at }
            .filter { (p) -> partyId in listOf(p.payingPartyId, p.receivingPartyId).map { it!!.toBase64String() } }
            .map { (p, at) -> PaymentHistoryEntry(p, at, inForce(AcceptanceActContract.type, "subcontractId", p.subcontractId).map(::AcceptanceActContract)) }
    }

    fun getAcceptanceActState(act: AcceptanceActContract) = call {
        val id = act.contract.key
        contract(id)
        AcceptanceActState(signed[id to "customer"], signed[id to "performer"])
    }
}
