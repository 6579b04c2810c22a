/*
 * Wraps a party contract as a Party and routes remote queries and actions through getAPI() with
 * the adapter, inside await. Name, state contract id and key are read from the wrapped
 * PartyContract pc, while the parent party, balance and payment history are fetched fresh and
 * wrapped in new impl objects. Payment and repayment contracts go through one order: the API
 * creates the contract, the caller's private key signs it, the API registers it, and the result is
 * wrapped. Only the payment path takes the accessToOperations lock.
 */
package disc.api.impl

import com.icodici.crypto.PrivateKey
import com.icodici.crypto.PublicKey
import com.icodici.disc.i2.dip.InternalErrorException
import com.icodici.disc.i2.dip.ScheduledPaymentCreateArgs
import com.icodici.disc.i2.dip.model.PartyContract
import com.icodici.disc.i2.dip.model.seal
import com.icodici.disc.i2.dip.model.signBy

import disc.AcceptanceAct
import disc.AdvancePayment
import disc.Balance
import disc.Party
import disc.PaymentHistory
import disc.ProvisionPayment
import disc.RepaymentContract
import disc.ScheduledPayment

import java.math.BigDecimal
import java.time.ZonedDateTime

internal class PartyImpl(di: DiscImpl, pp: BCPayload.Party): BlockchainContractImpl(di, pp, pp.pc.contract), Party {
    private val pc = pp.pc

    override fun getId(): String {
        return originBlockchainId
    }

    override fun getName(): String {
        // Throws NullPointerException through !! when the party contract carries no name.
        return pc.partyName!!
    }

    override fun getStateContractId(): String {
        return pc.stateContractId!!
    }

    override fun getParentParty(): Party? {
        return await {
            try {
                PartyImpl(
                        di,
                        BCPayload.Party(
                                getAPI().getParentParty(di.adapter(), id)
                        )
                )
            } catch (i: IllegalArgumentException) {
                // A lookup that fails with IllegalArgumentException yields null instead of an
                // error; any other exception passes to the caller.
                null
            }
        }
    }

    // owner's public key, or the sealing key that matches the owner's simple address
    val partyKey by lazy {
        // Only a simple owner address is accepted. An explicit ownerPublicKey is used first;
        // otherwise the first sealing key matching the address is used, and first throws
        // NoSuchElementException if none matches. Because of lazy, the key is computed once and
        // reused.
        val addr = pc.contract.owner.simpleAddress ?: throw InternalErrorException("сложный адрес участника не поддерживается")
        pc.ownerPublicKey ?: pc.contract.sealedByKeys.first { addr.isMatchingKey(it) }
    }

    override fun getPublicKey(): PublicKey {
        return partyKey
    }

    override fun createParty(ourPrivateKey: PrivateKey, name: String, newPartyPublicKey: PublicKey): Party {
        return await {
            // The new subcontract is built under this party's state contract and needs this
            // party's contract for its parent link.
            if (contract == null) throw InternalErrorException("Party без контракта")

            val newPc = PartyContract.createSubcontract(
                name,
                stateContractId,
                newPartyPublicKey,
                ourPrivateKey
            )

            // The new party is linked to this one through this contract's origin. The link is set
            // before the contract is sealed and signed.
            newPc.parentPartyHashId = contract.origin

            seal(newPc)
            signBy(newPc, ourPrivateKey)

            PartyImpl(di, BCPayload.Party(
                getAPI().createParty(adapter(), newPc)
            ))
        }
    }

    override fun getBalance(): Balance {
        // Each call returns a new Balance whose init fetches the totals once. The totals stay as
        // fetched until recalcuate is called again.
        return object : Balance {
            override fun boundTokensTotal(): BigDecimal {
                return balance.boundTotal
            }

            override fun unboundTokensTotal(): BigDecimal {
                return balance.unboundTotal
            }

            override fun recalcuate() {
                balance = await {
                    getAPI().getBalance(di.adapter(), id)
                }
            }

            private lateinit var balance: com.icodici.disc.i2.dip.Balance

            override fun toString(): String {
                return "B/U:${boundTokensTotal()}/${unboundTokensTotal()}"
            }

            init {
                recalcuate()
            }

        }
    }

    /**
     * This lock object is private to this instance, so separate PartyImpl objects for the same
     * party do not share it.
     */
    private val accessToOperations = Any()

    override fun createAdvancePayment(
        privateKey: PrivateKey,
        recipient: Party,
        amount: BigDecimal,
        scheduledAt: ZonedDateTime,
        subcontractId: String
    ): AdvancePayment = createPayment(privateKey, recipient, amount, scheduledAt, subcontractId, "advance")

    override fun createProvisionPayment(
        privateKey: PrivateKey,
        recipient: Party,
        amount: BigDecimal,
        scheduledAt: ZonedDateTime,
        subcontractId: String
    ): ProvisionPayment = createPayment(privateKey, recipient, amount, scheduledAt, subcontractId, "provision")

    /**
     * T is inferred from the caller's declared return type, so the cast on the wrapped contract is
     * unchecked here. If the subtype string ("advance" or "provision") yields a different contract
     * kind, the ClassCastException appears in createAdvancePayment or createProvisionPayment.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> createPayment(
        privateKey: PrivateKey,
        recipient: Party,
        amount: BigDecimal,
        scheduledAt: ZonedDateTime,
        subcontractId: String,
        subtype: String
    ): T {

        // operations of this party run one at a time
        synchronized(accessToOperations) {
            // Returning from inside synchronized releases the lock only after await completes. As
            // a result, the create, sign and register steps of two payment calls on the same
            // instance never overlap.
            return await {
                val apc =
                    getAPI().createAdvancedPaymentContract(
                        di.adapter(),
                        ScheduledPaymentCreateArgs(
                            id,amount,scheduledAt,recipient.id,subcontractId
                        ),
                        subtype
                    )

                // The signature is added between creation and registration, using the caller's
                // private key.
                signBy(apc, privateKey)

                getAPI().registerAdvancedPaymentContract(di.adapter(), apc)
                // wrapped by its subtype
                di.toBlockchainContract(apc) as T
            }
        }
    }

    override fun createAcceptanceAct(
        performingParty: Party,
        amount: BigDecimal,
        subcontractId: String,
        title: String
    ): AcceptanceAct {
        // this party is the customer; the act is made unsigned
        val act = await { getAPI().createAcceptanceAct(adapter(), id, performingParty.id, amount, subcontractId, title) }
        return AcceptanceActImpl(di, BCPayload.AcceptanceAct(act))
    }

    override fun getPaymentHistory(): PaymentHistory {
        // History is fetched once here, so the entries do not change after the PaymentHistory is
        // returned.
        val entries = await { getAPI().getPaymentHistory(adapter(), id) }.map { e ->
            val payment = di.toBlockchainContract(e.payment) as ScheduledPayment
            object : PaymentHistory.Entry {
                /**
                 * Any payment that is not an AdvancePayment is reported as a provision payment.
                 */
                override fun getType() =
                    if (payment is AdvancePayment) PaymentHistory.EntryType.ADVANCE_PAYMENT else PaymentHistory.EntryType.PROVISION_PAYMENT
                override fun amount(): BigDecimal = payment.amount
                override fun getPayment() = payment
                override fun performedAt() = e.performedAt
                /**
                 * Builds new AcceptanceActImpl wrappers on every call.
                 */
                override fun acceptanceActs(): List<AcceptanceAct> = e.acts.map { AcceptanceActImpl(di, BCPayload.AcceptanceAct(it)) }
            }
        }
        return object : PaymentHistory {
            override fun getOwner() = this@PartyImpl
            override fun getEntries(): List<PaymentHistory.Entry> = entries
        }
    }

    override fun createRepaymentContract(key: PrivateKey, amount: BigDecimal): RepaymentContract {
        return await {
            // The contract comes back from the API unsigned for this party and amount. It is
            // registered only after signBy.
            val rc = getAPI().createRepaymentContract(adapter(), id, amount)
            // The party's key signs the contract before it is registered.
            signBy(rc, key)
            getAPI().registerRepaymentContract(adapter(), rc)
            RepaymentContractImpl(di, BCPayload.Repayment(rc))
        }
    }
}
