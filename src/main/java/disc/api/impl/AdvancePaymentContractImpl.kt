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
    override val recipientParty: Party
        get() = di.getContractById(apc.receivingPartyId!!.toBase64String()) as Party
    override val payerParty: Party
        get() = di.getContractById(apc.payingPartyId!!.toBase64String()) as Party
    override val amount: BigDecimal
        get() = apc.amount!!
    override val subcontractId: String
        get() = apc.subcontractId!!

    override fun scheduledAt(): ZonedDateTime = apc.scheduledAt!!

    override val transferredAmount: BigDecimal
        get() {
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
