/* Stand-in for the maker's compound contract helper (not served): a contract that carries others, packed, by name. */
package com.icodici.universa.contract.helpers

import com.icodici.universa.contract.Contract

import java.util.Base64

class Compound(val compoundContract: Contract = Contract()) {
    fun addContract(name: String, contract: Contract, data: Any?) {
        compoundContract.transactionalData[name] = Base64.getEncoder().encodeToString(contract.packed)
    }

    fun getContract(name: String) = Contract.unpack(Base64.getDecoder().decode(compoundContract.transactionalData.getValue(name)))
}
