/*
 * Stand-in for the maker's com.icodici.crypto keys (not served): RSA keys of the JDK, with the
 * members the library calls.
 */
package com.icodici.crypto

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64

class PrivateKey private constructor(private val pair: KeyPair) : java.security.PrivateKey by pair.private {
    constructor() : this(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair())

    val publicKey = PublicKey(pair.public)

    /**
     * Signs with JDK PKCS#1 v1.5 SHA-256 in this stub, whereas Universa private keys sign with
     * RSASSA-PSS.
     */
    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withRSA").run { initSign(pair.private); update(data); sign() }

    /** The form NetClient takes. */
    fun toKotlin() = this
}

data class PublicKey(val key: java.security.PublicKey) {
    val longAddress get() = KeyAddress(Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(key.encoded)))

    fun verify(data: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance("SHA256withRSA").run { initVerify(key); update(data); verify(signature) }

    fun pack(): String = Base64.getEncoder().encodeToString(key.encoded)

    companion object {
        fun unpack(packed: String) = PublicKey(java.security.KeyFactory.getInstance("RSA")
            .generatePublic(java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(packed))))
    }
}

data class KeyAddress(private val address: String) {
    fun isMatchingKey(key: PublicKey) = key.longAddress == this
    override fun toString() = address
}
