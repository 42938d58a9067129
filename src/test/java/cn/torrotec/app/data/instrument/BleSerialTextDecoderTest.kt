/*
 * Tests BleSerialTextDecoder, which turns received bytes into text and reports the encoding it
 * chose, and looksSerial, the check on device names.
 */
package cn.torrotec.app.data.instrument

import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BleSerialTextDecoderTest {
    private val text = "点一,1000.000,2000.000,10.500\n点二,1010.000,2010.000,11.000"

    // The manager decodes the whole buffer after each 20-byte notification: a character split at
    // a chunk edge is left out until its rest arrives, never turned into a replacement char.
    @Test
    fun splitCharactersAreRebuiltAcrossChunks() {
        val bytes = text.toByteArray(Charsets.UTF_8)
        var received = ByteArray(0)
        // Each 20-byte chunk is appended and the whole buffer decoded again; the CJK names take
        // several bytes each, so some chunk edges fall inside a character.
        bytes.asList().chunked(20).forEach { chunk ->
            received += chunk.toByteArray()
            val decoded = BleSerialTextDecoder.decode(received)
            // This is a prefix check, so a partly received character may be missing but no wrong
            // character may appear.
            assertTrue(decoded.text, text.startsWith(decoded.text))
            assertEquals("UTF-8", decoded.encodingLabel)
        }
        assertEquals(text, BleSerialTextDecoder.decode(bytes).text)
    }

    @Test
    fun gbkTextIsRecognised() {
        val decoded = BleSerialTextDecoder.decode(text.toByteArray(Charset.forName("GBK")))
        assertEquals(text, decoded.text)
        assertEquals("GBK", decoded.encodingLabel)
    }

    @Test
    fun serialModuleNamesLookSerial() {
        assertTrue("HC-08".looksSerial())
        assertTrue("TS16 ble-spp".looksSerial())
        // The negative case keeps the name check from accepting every device.
        assertFalse("Mi Band 7".looksSerial())
    }
}
