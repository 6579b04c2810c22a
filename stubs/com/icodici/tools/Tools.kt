/* Stand-in for the maker's com.icodici.tools (not served). */
package com.icodici.tools

import java.math.BigDecimal

fun getBd(value: Int): BigDecimal = BigDecimal.valueOf(value.toLong())
