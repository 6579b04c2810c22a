/*
 * Base for blockchain contract wrappers that pair a payload with an optional Universa contract:
 * IDs come from the contract, the binary is the Boss-encoded payload, and approval is checked
 * through the DiscImpl adapter.
 */
package disc.api.impl

import com.icodici.universa.contract.Contract

import disc.BlockchainContract

import net.sergeych.boss_serialization_mp.BossEncoder

@Suppress("RedundantSuspendModifier")
abstract class BlockchainContractImpl(
    protected val di: DiscImpl,
    val bcPayload: BCPayload,
    val contract: Contract? = null
): BlockchainContract {

    suspend fun adapter() = di.adapter()

    /**
     * Without a contract this returns an empty string, which isApprovedByBlockchain treats as not
     * approved.
     */
    override fun getBlockchainId(): String =
        contract?.id?.toBase64String() ?: ""

    override fun getOriginBlockchainId(): String =
        contract?.origin?.toBase64String() ?: ""

    override fun getBlockchainContractBinary(): ByteArray =
        BossEncoder.encode(bcPayload)

    override fun isApprovedByBlockchain(): Boolean {
        val cid = getBlockchainId()
        if( cid.isBlank() ) return false
        // await waits for the suspend API call, and a null reply counts as not approved.
        return await { API.isApprovedByBlockchain(adapter(), cid) ?: false }
    }

    override fun registerInBlockchain() {
        // Registration is refused by default.
        throw IllegalStateException("этот контракт (или в этом состоянии) нельзя зарегистрировать")
    }

    override fun <T : BlockchainContract> refresh(): T? {
        // The current revision of the same origin; none (revoked or removed) gives null.
        return try { di.getContractByOrigin(originBlockchainId) } catch (e: IllegalArgumentException) { null }
    }

}
