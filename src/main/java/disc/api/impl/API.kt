/*
 * Forwards each backend call to the Adapter passed in, one suspending function per call, so the
 * caller decides whose adapter serves it. Registering and updating advance payments and
 * registering repayments go through funds, which turns the library's InsufficientTokensException
 * into InsufficientFundsException. Approving a repayment turns InternalErrorException into
 * RegistrationException, and every other exception passes through unchanged. getAPI hands out the
 * single object, and await lets blocking code run any of these calls by blocking the current
 * thread until the suspending block returns.
 */
package disc.api.impl

import com.icodici.disc.i2.dip.Adapter
import com.icodici.disc.i2.dip.InsufficientTokensException
import com.icodici.disc.i2.dip.InternalErrorException
import com.icodici.disc.i2.dip.ScheduledPaymentCreateArgs
import com.icodici.disc.i2.dip.model.AcceptanceActContract
import com.icodici.disc.i2.dip.model.AdvancePaymentContract
import com.icodici.disc.i2.dip.model.PartyContract
import com.icodici.disc.i2.dip.model.RepaymentContract
import com.icodici.disc.i2.dip.model.SmartContract

import disc.errors.insufficientFunds
import disc.errors.registrationRefused

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Backend calls, made through the network client's adapter.
 */
object API {
    suspend fun version(adapter: Adapter) = adapter.version()

    suspend fun deleteTestParty(adapter: Adapter, name: String) = adapter.deleteTestParty(name)

    suspend fun getContractById(adapter: Adapter, id: String) = adapter.getContractById(id)

    suspend fun getContractByOrigin(adapter: Adapter, originId: String) = adapter.getContractByOrigin(originId)

    suspend fun isApprovedByBlockchain(adapter: Adapter, id: String): Boolean? = adapter.isApprovedByBlockchain(id)

    suspend fun createInitialEmission(adapter: Adapter, compound: SmartContract) = adapter.createInitialEmission(compound)

    suspend fun getParentParty(adapter: Adapter, partyId: String) = adapter.getParentParty(partyId)

    suspend fun createParty(adapter: Adapter, pc: PartyContract) = adapter.createParty(pc)

    suspend fun getBalance(adapter: Adapter, partyId: String) = adapter.getBalance(partyId)

    /**
     * subtype selects the kind of scheduled payment; the built contract is handed to
     * registerAdvancedPaymentContract afterwards.
     */
    suspend fun createAdvancedPaymentContract(adapter: Adapter, args: ScheduledPaymentCreateArgs, subtype: String) =
        adapter.createAdvancedPaymentContract(args, subtype)

    suspend fun registerAdvancedPaymentContract(adapter: Adapter, apc: AdvancePaymentContract) =
        funds { adapter.registerAdvancedPaymentContract(apc) }

    /**
     * Also wrapped in funds: the tests expect raising the amount past the payer's funds to throw
     * InsufficientFundsException.
     */
    suspend fun updateAdvancedPaymentContract(adapter: Adapter, apc: AdvancePaymentContract) =
        funds { adapter.updateAdvancedPaymentContract(apc) }

    suspend fun getAdvancedPaymentState(adapter: Adapter, apc: AdvancePaymentContract) = adapter.getAdvancedPaymentState(apc)

    suspend fun createAcceptanceAct(
        adapter: Adapter, customerId: String, performerId: String, amount: BigDecimal, subcontractId: String, description: String
    ) = adapter.createAcceptanceAct(customerId, performerId, amount, subcontractId, description)

    suspend fun signAcceptanceAct(adapter: Adapter, act: AcceptanceActContract) = adapter.signAcceptanceAct(act)

    suspend fun getAcceptanceActState(adapter: Adapter, act: AcceptanceActContract) = adapter.getAcceptanceActState(act)

    suspend fun createRepaymentContract(adapter: Adapter, partyId: String, amount: BigDecimal) =
        adapter.createRepaymentContract(partyId, amount)

    suspend fun registerRepaymentContract(adapter: Adapter, rc: RepaymentContract) = funds { adapter.registerRepaymentContract(rc) }

    /**
     * A refused approval surfaces as RegistrationException with the InternalErrorException kept as
     * its cause; other exceptions pass through as thrown.
     */
    suspend fun approveRepaymentContract(adapter: Adapter, rc: RepaymentContract) =
        try { adapter.approveRepaymentContract(rc) } catch (e: InternalErrorException) { throw registrationRefused(e) }

    suspend fun getRepaymentApprovedAt(adapter: Adapter, rc: RepaymentContract) = adapter.getRepaymentApprovedAt(rc)

    suspend fun getRepaymentContracts(adapter: Adapter, stateContractId: String) = adapter.getRepaymentContracts(stateContractId)

    suspend fun getPaymentHistory(adapter: Adapter, partyId: String) = adapter.getPaymentHistory(partyId)

    /**
     * A null serial is passed on unchanged; the tests' subscription with null receives events from
     * serial 1.
     */
    suspend fun getEventsSince(adapter: Adapter, serial: Long?) = adapter.getEventsSince(serial)

    // the backend's refusal for want of tokens, as the library's checked exception
    private inline fun <T> funds(block: () -> T): T =
        try { block() } catch (e: InsufficientTokensException) { throw insufficientFunds(e) }
}

fun getAPI() = API

/**
 * Runs the suspending block and gives its value to the blocking caller.
 */
fun <T> await(block: suspend CoroutineScope.() -> T): T = runBlocking(block = block)
