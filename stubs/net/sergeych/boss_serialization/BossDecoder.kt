/* Stand-in for the maker's Boss binary decoder (not served): reads the CBOR that BossEncoder writes. */
package net.sergeych.boss_serialization

import kotlin.reflect.KType

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.serializer

import net.sergeych.bossk.Bossk

object BossDecoder {
    fun decodeFrom(type: KType, reader: Bossk.ByteArrayReader): Any? = Cbor.decodeFromByteArray(serializer(type), reader.data)
}
