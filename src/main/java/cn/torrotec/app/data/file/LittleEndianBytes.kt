/*
 * Reads little-endian unsigned integers from byte arrays. Each reader returns 0 rather than
 * throwing when the requested bytes run past the end of the array.
 */
package cn.torrotec.app.data.file

internal fun byteAt(bytes: ByteArray, offset: Int): Byte =
    if (offset in bytes.indices) bytes[offset] else 0

internal fun leUInt16(bytes: ByteArray, offset: Int): Int {
    if (offset + 2 > bytes.size) return 0
    return (byteAt(bytes, offset).toInt() and 0xFF) or
        ((byteAt(bytes, offset + 1).toInt() and 0xFF) shl 8)
}

/**
 * Returns Long so that every 32-bit value stays non-negative; leInt32 reads the same bits as
 * signed.
 */
internal fun leUInt32(bytes: ByteArray, offset: Int): Long {
    if (offset + 4 > bytes.size) return 0
    return (byteAt(bytes, offset).toLong() and 0xFF) or
        ((byteAt(bytes, offset + 1).toLong() and 0xFF) shl 8) or
        ((byteAt(bytes, offset + 2).toLong() and 0xFF) shl 16) or
        ((byteAt(bytes, offset + 3).toLong() and 0xFF) shl 24)
}

internal fun leInt32(bytes: ByteArray, offset: Int): Int =
    leUInt32(bytes, offset).toInt()

internal fun leUInt64(bytes: ByteArray, offset: Int): Long {
    if (offset + 8 > bytes.size) return 0
    val low = leUInt32(bytes, offset)
    val high = leUInt32(bytes, offset + 4)
    return low or (high shl 32)
}
