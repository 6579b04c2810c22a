/*
 * Presents a backend acceptance act as an AcceptanceAct: parties are looked up through di by
 * base64 id, and amount and creation time come from the held act, throwing NullPointerException
 * where a field is absent. signWith signs the held act in place, then blocks while it is sent.
 */
package disc.api.impl

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.model.signBy

import disc.AcceptanceAct
import disc.Party

import java.math.BigDecimal
import java.time.ZonedDateTime

class AcceptanceActImpl(di: DiscImpl, aa: BCPayload.AcceptanceAct) : BlockchainContractImpl(di, aa, aa.act.contract), AcceptanceAct {
    private val act = aa.act

    override fun customerParty(): Party = di.getContractById(act.customerId!!.toBase64String())
    override fun performerParty(): Party = di.getContractById(act.performerId!!.toBase64String())
    override fun getAmount(): BigDecimal = act.amount!!
    override fun createdAt(): ZonedDateTime = act.createdAt!!

    // the times the backend stamped when each side signed, read afresh
    override fun signedByCustomerAt(): ZonedDateTime? = await { API.getAcceptanceActState(adapter(), act) }.signedByCustomerAt
    override fun signedByPerformerAt(): ZonedDateTime? = await { API.getAcceptanceActState(adapter(), act) }.signedByPerformerAt

    override fun signWith(privateKey: java.security.PrivateKey) {
        // A key that is not the library's PrivateKey class fails this cast with
        // ClassCastException.
        act.signBy(privateKey as PrivateKey)
        await { API.signAcceptanceAct(adapter(), act) }
    }
}
