/* Stand-in for the maker's logger (not served): the tag a class logs under. */
package net.sergeych.mp_logger

open class LogTag(val tag: String)
