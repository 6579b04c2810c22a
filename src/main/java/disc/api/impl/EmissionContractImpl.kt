/*
 * Wraps an initial-emission payload: approve checks for a root party contract, submits a token
 * compound built with the key, and wraps the result as a party; the accessors read party-contract
 * fields that must be non-null.
 */
package disc.api.impl

import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.InternalErrorException
import com.icodici.disc.i2.dip.model.SmartContract

import disc.InitialEmissionContract
import disc.Party

import java.math.BigDecimal

import kotlinx.coroutines.runBlocking

/**
 * Эмиссионный контракт к блокчейне
 */
class EmissionContractImpl(di: DiscImpl, val ec: BCPayload.InitialEmission) : BlockchainContractImpl(di, ec), InitialEmissionContract {

    /**
     * Подписать контракт и сохранить в блокчейне
     */
    override fun approve(key: PrivateKey): Party {
        // A null isRoot also fails this check.
        if (ec.partyContract.isRoot != true) throw InternalErrorException("неверный (без root) корневой контракт в эмиссии")

        // runBlocking holds the calling thread until the suspending API call returns.
        val pc = runBlocking {
            API.createInitialEmission(di.adapter(), SmartContract(ec.createInitialTokenCompound(key)))
        }

        return PartyImpl(di, BCPayload.Party(pc))

    }

    /**
     * Throws NullPointerException when the party contract has no state contract id.
     */
    override val stateContractId: String
        get() = ec.partyContract.stateContractId!!

    override fun initialAmount(): BigDecimal = ec.partyContract.initialAmount!!

}
