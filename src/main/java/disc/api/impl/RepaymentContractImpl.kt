/*
 * Presents a backend repayment contract as RepaymentContract: the party is looked up by base64 id
 * through di, and approve signs the held contract in place, then blocks until the backend approves
 * or refuses it.
 */
package disc.api.impl

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.model.signBy

import disc.Party

import java.math.BigDecimal
import java.time.ZonedDateTime

class RepaymentContractImpl(di: DiscImpl, rp: BCPayload.Repayment) : BlockchainContractImpl(di, rp, rp.rc.contract), disc.RepaymentContract {
    private val rc = rp.rc

    override fun getParty(): Party = di.getContractById(rc.partyId!!.toBase64String())
    override fun getAmount(): BigDecimal = rc.amount!!

    // null until the root party approves it
    override fun getApprovedAt(): ZonedDateTime? = await { API.getRepaymentApprovedAt(adapter(), rc) }

    override fun approve(privateKey: PrivateKey) {
        rc.signBy(privateKey)
        await { API.approveRepaymentContract(adapter(), rc) }
    }
}
