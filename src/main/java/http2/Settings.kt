/*
 * Stores up to ten numeric HTTP/2 settings indexed by identifier, with a bitmask recording which
 * identifiers were actually assigned, so getters can fall back to defaults for absent ones and
 * merge can copy only assigned values.
 */
package http2

class Settings {
    /**
     * Bit n is 1 when identifier n was given a value; for example set(4, 100) ORs in 1 shl 4 = 16.
     */
    var setFlags = 0

    /**
     * 按标识符保存的设置值
     */
    private val values = IntArray(10)

    /**
     * 将other中已设置的值合并到当前Settings类中
     */
    fun merge(other: Settings) {
        // Unset identifiers in other are skipped, so they never overwrite values already held
        // here.
        for (i in 0..9) {
            if (!other.isSet(i)) continue  //是否已设置该值
            set(i, other.getValue(i)) //如果已设置则合并到当前的Settings类中
        }
    }

    fun set(id: Int, value: Int): Settings {
        if (id < 0 || id >= values.size) {
            return this  // 忽略不在0..9范围内的标识
        }

        val bit = 1 shl id

        setFlags = setFlags or bit  //标记为已设置的值
        values[id] = value  //将新的值设置到数组中
        return this
    }

    /**
     * Reads the raw slot without checking the flag, so an unset id yields 0 and an id outside 0..9
     * throws.
     */
    fun getValue(id: Int): Int {
        return values[id]
    }

    val headerTableSize: Int
        /**
         * 获取HEADER_TABLE_SIZE的值，未设置时返回-1
         */
        get() = if ((setFlags and (1 shl HEADER_TABLE_SIZE)) != 0) values[HEADER_TABLE_SIZE] else -1

    /**
     * 获取INITIAL_WINDOW_SIZE的值，未设置时返回65535
     */
    val initialWindowSize: Int
        get() = if ((setFlags and (1 shl INITIAL_WINDOW_SIZE)) != 0) values[INITIAL_WINDOW_SIZE] else 0xFFFF

    /**
     * 获取MAX_CONCURRENT_STREAMS的值，未设置时返回Integer.MAX_VALUE
     */
    val maxConcurrentStreams: Int
        get() = if ((setFlags and (1 shl MAX_CONCURRENT_STREAMS)) != 0) values[MAX_CONCURRENT_STREAMS] else Integer.MAX_VALUE

    fun getMaxFrameSize(defaultValue: Int): Int {
        return if ((setFlags and (1 shl MAX_FRAME_SIZE)) != 0) values[MAX_FRAME_SIZE] else defaultValue
    }

    /**
     * 指定标识符是否已设置
     */
    fun isSet(id: Int): Boolean {
        return (setFlags and (1 shl id)) != 0
    }

    /**
     * 获取该类设置的标识数量（有多少个标识参数信息）
     */
    fun size(): Int {
        return Integer.bitCount(setFlags)
    }

    companion object {
        const val HEADER_TABLE_SIZE: Int = 1
        const val MAX_CONCURRENT_STREAMS: Int = 4
        const val INITIAL_WINDOW_SIZE: Int = 7
        const val MAX_FRAME_SIZE: Int = 5
    }
}
