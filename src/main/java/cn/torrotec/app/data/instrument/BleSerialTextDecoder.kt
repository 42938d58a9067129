/*
 * Chooses a text encoding for received instrument bytes by trying charsets in a fixed order with
 * strict decoding, and reports which one was used.
 */
package cn.torrotec.app.data.instrument

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Decodes the bytes an instrument streamed so far. UTF-8 is tried first, then GBK (the usual
 * encoding of Chinese handbook exports); ISO-8859-1 takes whatever neither accepts. An incomplete
 * multi-byte character at the end is left out until the rest of it arrives.
 */
object BleSerialTextDecoder {
    data class Decoded(val text: String, val encodingLabel: String)

    /**
     * UTF-8 goes first. Plain ASCII is valid in both charsets, so it is labelled UTF-8, and GBK is
     * chosen only when the bytes are not valid UTF-8.
     */
    private val candidates = listOf(Charsets.UTF_8 to "UTF-8", Charset.forName("GBK") to "GBK")

    fun decode(bytes: ByteArray): Decoded {
        candidates.forEach { (charset, label) ->
            decodeStrict(bytes, charset)?.let { return Decoded(it, label) }
        }
        /**
         * ISO-8859-1 maps every byte to a character, so this fallback cannot fail.
         */
        return Decoded(String(bytes, Charsets.ISO_8859_1), "ISO-8859-1")
    }

    private fun decodeStrict(bytes: ByteArray, charset: Charset): String? {
        val decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // Both charsets give at most one char per byte. endOfInput = false leaves a trailing
        // partial sequence undecoded instead of reporting it as malformed.
        val out = CharBuffer.allocate(bytes.size)
        val result = decoder.decode(ByteBuffer.wrap(bytes), out, false)
        // flip switches the buffer from writing to reading, so toString returns only the decoded
        // characters.
        return if (result.isError) null else out.flip().toString()
    }
}
