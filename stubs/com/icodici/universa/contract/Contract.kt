/*
 * Stand-in for the maker's com.icodici.universa.contract (not served): a contract is its state and
 * transactional data, signed with RSA keys; it packs to CBOR bytes, and its id is a hash of its
 * packed body.
 */
package com.icodici.universa.contract

import com.icodici.crypto.KeyAddress
import com.icodici.crypto.PrivateKey
import com.icodici.crypto.PublicKey

import java.math.BigDecimal
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.Base64
import java.util.UUID

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray

@Serializable
class Contract(
    val state: MutableMap<String, String> = mutableMapOf("nonce" to UUID.randomUUID().toString()),
    val transactionalData: MutableMap<String, String> = mutableMapOf(),
    private val signatures: MutableMap<String, ByteArray> = mutableMapOf(),
) {
    /** The keys that seal() signs with. */
    @Transient
    val keysToSignWith = mutableSetOf<PrivateKey>()

    private val body get() = Cbor.encodeToByteArray(listOf(state, transactionalData))
    /**
     * The id here is the Base64 of a single SHA-256 digest over the CBOR body, unlike Universa's
     * HashId, which combines several digests.
     */
    val id get() = HashId(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)))
    val origin get() = state["origin"]?.let(::HashId) ?: id
    val owner get() = Role(state["owner"]?.let(::KeyAddress))
    val sealedByKeys get() = signatures.mapNotNull { (k, s) -> PublicKey.unpack(k).takeIf { it.verify(body, s) } }.toSet()
    var expiresAt: ZonedDateTime?
        get() = state["expiresAt"]?.let(ZonedDateTime::parse)
        set(value) { value?.let { state["expiresAt"] = it.toString() } }

    fun sign(key: PrivateKey) { signatures[key.publicKey.pack()] = key.sign(body) }
    /**
     * Here seal() only signs the current body with each key in keysToSignWith and returns nothing,
     * unlike Universa's Contract.seal(), which returns the sealed packed bytes.
     */
    fun seal() = keysToSignWith.forEach(::sign)

    /** The next revision: same origin, same data, no signatures yet. */
    fun createRevision() = Contract((state + ("origin" to origin.toBase64String())).toMutableMap(), transactionalData.toMutableMap())

    val packed get() = Cbor.encodeToByteArray(serializer(), this)

    companion object {
        fun unpack(packed: ByteArray) = Cbor.decodeFromByteArray(serializer(), packed)
    }
}

class Role(val simpleAddress: KeyAddress?)

data class HashId(private val base64: String) {
    fun toBase64String() = base64
}

object ContractsService {
    fun createMintableTokenContract(
        issuerKeys: Set<PrivateKey>, ownerKeys: Set<PublicKey>, amount: BigDecimal, minUnit: BigDecimal,
        currency: String, name: String, description: String?
    ) = Contract().apply {
        state += mapOf("type" to "token", "owner" to ownerKeys.single().longAddress.toString(), "amount" to amount.toPlainString(),
            "minUnit" to minUnit.toPlainString(), "currency" to currency, "name" to name)
        description?.let { state["description"] = it }
        keysToSignWith += issuerKeys
    }
}
