/* Stand-in for the maker's Boss binary encoder (not served): writes CBOR through kotlinx-serialization. */
package net.sergeych.boss_serialization_mp

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray

object BossEncoder {
    inline fun <reified T> encode(value: T): ByteArray = Cbor.encodeToByteArray(value)
}
