/*
 * Exposes an advance payment contract through the scheduled payment interfaces. A shared base
 * reads its fields, resolves parties by id, and fetches the transferred amount through a blocking
 * API call. The advance payment kind can also be revised, signed, submitted and rewrapped.
 */
package disc.api.impl

import com.icodici.disc.i2.dip.model.AdvancePaymentContract
import com.icodici.disc.i2.dip.model.signBy

import disc.AdvancePayment
import disc.Party
import disc.ProvisionPayment
import disc.ScheduledPayment

import java.math.BigDecimal
import java.security.PrivateKey
import java.time.ZonedDateTime

/** The getters that both payment kinds share. */
abstract class ScheduledPaymentImpl(di: DiscImpl, payload: BCPayload, val apc: AdvancePaymentContract) :
    BlockchainContractImpl(di, payload, apc.contract), ScheduledPayment {

    /**
     * Party ids are turned into base64 strings for the lookup, and !! throws NullPointerException
     * when the contract lacks the id.
     */
    override fun getRecipientParty(): Party = di.getContractById(apc.receivingPartyId!!.toBase64String())
    override fun getPayerParty(): Party = di.getContractById(apc.payingPartyId!!.toBase64String())
    override fun getAmount(): BigDecimal = apc.amount!!
    override fun getSubcontractId(): String = apc.subcontractId!!

    override fun scheduledAt(): ZonedDateTime = apc.scheduledAt!!

    /**
     * Nothing is cached, so each call waits on a fresh state query through the adapter.
     */
    override fun getTransferredAmount(): BigDecimal = await { API.getAdvancedPaymentState(di.adapter(), apc) }.transferredAmounht
}

class ProvisionPaymentImpl(di: DiscImpl, pp: BCPayload.ProvisionPayment) : ScheduledPaymentImpl(di, pp, pp.apc), ProvisionPayment

class AdvancePaymentContractImpl(
    di: DiscImpl,
    ap: BCPayload.AdvancePayment,
) : ScheduledPaymentImpl(di, ap, ap.apc), AdvancePayment {

    override fun updateContract(
        amount: BigDecimal,
        scheduledAt: ZonedDateTime,
        issuingPrivateKey: PrivateKey?,
        recipientPrivateKey: PrivateKey?
    ): AdvancePayment {
        // a new revision of the same origin, signed with each key given
        val revision = AdvancePaymentContract(apc.contract.createRevision())
        revision.amount = amount
        revision.scheduledAt = scheduledAt
        // The keys are cast to the library key type, so a key of any other class throws
        // ClassCastException.
        listOfNotNull(issuingPrivateKey, recipientPrivateKey).forEach { revision.signBy(it as com.icodici.crypto.PrivateKey) }
        await { API.updateAdvancedPaymentContract(adapter(), revision) }
        // A new wrapper is built over the revision, and this object keeps the earlier contract.
        return AdvancePaymentContractImpl(di, BCPayload.AdvancePayment(revision))
    }
}
