/* Stand-in for the maker's Boss reader (not served). */
package net.sergeych.bossk

object Bossk {
    class ByteArrayReader(val data: ByteArray)
}
