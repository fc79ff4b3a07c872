package app.crypto

/**
 * An entry of a RingBuffer, stamped with its time in milliseconds.
 */
open class TimedEntry(val ts: Long)
