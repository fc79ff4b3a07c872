package util

object NumberUtils {
    /** Parses a decimal number; text that is not one, or does not fit a Long, gives defaultValue. */
    @JvmStatic
    fun parseLong(text: String, defaultValue: Long): Long = text.trim().toLongOrNull() ?: defaultValue
}
