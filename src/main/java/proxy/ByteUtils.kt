/*
 * Byte helpers that share one SecureRandom for random bytes and also turn a long into bytes.
 */
package proxy

import java.security.SecureRandom

object ByteUtils {
    private val random = SecureRandom()

    /**
     * Each call fills a new array of n bytes.
     */
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /**
     * Big-endian, 8 bytes: 1L gives 00 00 00 00 00 00 00 01.
     */
    fun longToBytes(value: Long): ByteArray = ByteArray(8) { i -> (value shr (56 - 8 * i)).toByte() }
}
