/*
 * Wraps a NetClient built from the given URL and key, and turns backend data into contract wrapper
 * objects that keep a reference back to this instance. Contracts reach it three ways: freshly
 * created and signed as an initial emission, decoded from packed Boss bytes, or fetched from the
 * backend and sorted by type. Backend calls go through await, while event polling runs as
 * coroutines in one shared scope. close cancels that scope and then closes the client, so no poll
 * runs on a closed connection.
 */
package disc.api.impl

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.BackendVersion
import com.icodici.disc.i2.dip.InternalErrorException
import com.icodici.disc.i2.dip.NetClient
import com.icodici.disc.i2.dip.model.AcceptanceActContract
import com.icodici.disc.i2.dip.model.AdvancePaymentContract
import com.icodici.disc.i2.dip.model.PartyContract
import com.icodici.disc.i2.dip.model.RepaymentContract
import com.icodici.disc.i2.dip.model.SmartContract
import com.icodici.disc.i2.dip.model.id
import com.icodici.disc.i2.dip.model.optType
import com.icodici.disc.i2.dip.model.type
import com.icodici.disc.i2.dip.model.signBy

import disc.BlockchainContract
import disc.DISC
import disc.InitialEmissionContract

import java.math.BigDecimal

import kotlin.reflect.typeOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import net.sergeych.boss_serialization.BossDecoder
import net.sergeych.bossk.Bossk
import net.sergeych.mp_logger.LogTag

class DiscImpl(val urlString: String?,private val privateKey: PrivateKey): LogTag("DISC") {
    /**
     * Every backend call in this class goes through this one client.
     */
    val nc = NetClient(urlString,privateKey.toKotlin())

    fun createInitialEmission(partyName: String, stateContractId: String, initialAmount: BigDecimal, rootKey: PrivateKey): InitialEmissionContract {
        val ie = PartyContract.createRoot(partyName,stateContractId,initialAmount,rootKey.publicKey).also {
            // The check is written as != true, so a null isRoot is rejected as well, and nothing
            // gets signed.
            if( it.isRoot != true ) throw InternalErrorException("неверный корневой контракт: при создании не стоит isRoot")
        }
        // The contract is signed only after the root check passes, and only then wrapped.
        ie.signBy(rootKey)
        return  EmissionContractImpl(this, BCPayload.InitialEmission(ie))
    }

    fun unpackBlockchainContract(data: ByteArray): BlockchainContractImpl {
        // If the decoded object is not a BCPayload, this cast throws ClassCastException.
        val p = BossDecoder.decodeFrom(typeOf<BCPayload>(), Bossk.ByteArrayReader(data)) as BCPayload
        // This when has no else branch, so each BCPayload variant must have its own case here.
        return when(p) {
            is BCPayload.AdvancePayment -> AdvancePaymentContractImpl(this,p)
            is BCPayload.ProvisionPayment -> ProvisionPaymentImpl(this,p)
            is BCPayload.AcceptanceAct -> AcceptanceActImpl(this,p)
            is BCPayload.Repayment -> RepaymentContractImpl(this,p)
            is BCPayload.InitialEmission -> EmissionContractImpl(this,p)
            is BCPayload.Party -> PartyImpl(this,p)
        }
    }

    fun backendVersion(): BackendVersion =
        await { API.version(nc.adapter()) }

    fun deleteTestPartyByName(name: String) =
        await { API.deleteTestParty(adapter(), name) }

    /**
     * Wraps a smart contract received from the backend: party contracts, acts and repayments by type,
     * payments by the "subtype" transactional field.
     */
    fun toBlockchainContract(smartContract: SmartContract): BlockchainContractImpl {
        // A null optType matches none of these types and drops through to the subtype check.
        return when( smartContract.optType ) {
            PartyContract.type -> {
                PartyImpl(this,BCPayload.Party(PartyContract(smartContract.contract)))
            }
            AcceptanceActContract.type -> AcceptanceActImpl(this,BCPayload.AcceptanceAct(AcceptanceActContract(smartContract.contract)))
            RepaymentContract.type -> RepaymentContractImpl(this,BCPayload.Repayment(RepaymentContract(smartContract.contract)))
            else -> {
                // Any non-party contract whose "subtype" is neither "advance" nor "provision" throws
                // rather than returning null.
                if(smartContract.contract.transactionalData["subtype"] == "advance") {
                    AdvancePaymentContractImpl(this,BCPayload.AdvancePayment(AdvancePaymentContract(smartContract.contract)))
                } else if(smartContract.contract.transactionalData["subtype"] == "provision") {
                    // Provision payments reuse the AdvancePaymentContract model and differ only in
                    // their payload variant.
                    ProvisionPaymentImpl(this,BCPayload.ProvisionPayment(AdvancePaymentContract(smartContract.contract)))
                } else
                    throw InternalErrorException("неизвестный контракт: ${smartContract.type}: ${smartContract.id.toBase64String()}")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BlockchainContract> getContractById(hashIdString: String): T {
        return await {
            val smartContract = API.getContractById(nc.adapter(), hashIdString)
            // T is erased, so this cast is not checked here; a wrong type surfaces as
            // ClassCastException at the caller.
            toBlockchainContract(smartContract) as T
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BlockchainContract> getContractByOrigin(hashIdString: String): T {
        return await {
            // The origin lookup returns the same kind of SmartContract and is mapped the same way,
            // with the same unchecked cast.
            val smartContract = API.getContractByOrigin(nc.adapter(), hashIdString)
            toBlockchainContract(smartContract) as T
        }
    }

    fun getRepaymentContracts(stateContractId: String): List<disc.RepaymentContract> = await {
        // The qualified this@DiscImpl names this instance as the wrapper's owner inside the
        // lambda.
        API.getRepaymentContracts(adapter(), stateContractId).map { RepaymentContractImpl(this@DiscImpl, BCPayload.Repayment(it)) }
    }

    /**
     * All subscriptions share this scope, which has a plain Job, so an exception in one polling
     * loop cancels every subscription.
     */
    private val subscriptions = CoroutineScope(Dispatchers.Default)

    /**
     * Asks the backend again and again for the events after the last one received, and hands each
     * to the listener, until unsubscribed.
     */
    fun subscribeToEventsSince(lastReceivedSerial: Long?, listener: (DISC.Event) -> Unit): DISC.EventSubscriberId {
        val job = subscriptions.launch {
            // last moves forward as events arrive. For example, after a batch with serials 5, 6
            // and 7, the next poll asks for events since 7.
            var last = lastReceivedSerial
            while (true) {
                for (e in API.getEventsSince(adapter(), last)) {
                    // Stops delivery partway through a batch once the subscription is cancelled.
                    ensureActive()
                    listener(object : DISC.Event {
                        override fun getSerial() = e.serial
                        override fun getCreatedAt() = e.createdAt
                    })
                    last = e.serial
                }
                // The loop pauses for 100 ms after each poll, even when the batch was full.
                delay(100)
            }
        }
        // Calling the returned id cancels only this subscription's job.
        return DISC.EventSubscriberId { job.cancel() }
    }

    fun close() {
        subscriptions.cancel()
        nc.close()
    }

    /**
     * This is suspend because it awaits nc.adapter().
     */
    suspend fun adapter() = nc.adapter()
}
