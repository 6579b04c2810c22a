package disc.api.impl

import disc.AdvancePayment
import disc.Party

import java.math.BigDecimal
import java.security.PrivateKey
import java.time.ZonedDateTime

class AdvancePaymentContractImpl(
    di: DiscImpl,
    ap: BCPayload.AdvancePayment,
) : BlockchainContractImpl(di, ap, ap.apc.contract), AdvancePayment {
    val apc = ap.apc

    /**
     * Resolved on every access from the stored id as Base64; a null id or a non-Party contract
     * throws.
     */
    override fun getRecipientParty(): Party = di.getContractById(apc.receivingPartyId!!.toBase64String()) as Party
    override fun getPayerParty(): Party = di.getContractById(apc.payingPartyId!!.toBase64String()) as Party
    override fun getAmount(): BigDecimal = apc.amount!!
    override fun getSubcontractId(): String = apc.subcontractId!!

    override fun scheduledAt(): ZonedDateTime = apc.scheduledAt!!

    override fun getTransferredAmount(): BigDecimal {
        // Each read awaits a fresh state query for this contract; nothing is cached, so
        // repeated reads repeat the call.
        val advancedPaymentState = await { API.getAdvancedPaymentState(di.adapter(), apc) }
        return advancedPaymentState.transferredAmounht
    }

    override fun updateContract(
        amount: BigDecimal,
        scheduledAt: ZonedDateTime,
        issuingPrivateKey: PrivateKey?,
        recipientPrivateKey: PrivateKey?
    ): AdvancePayment {
        TODO("Not yet implemented")
    }
}
