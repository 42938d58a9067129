/*
 * Tests ProjectImportParser on each instrument format. The parser picks a reader from the file
 * name and, for a shared extension such as .txt, from the content, then returns a RawProjectFile
 * of stations and observations. Several tests run LocalAdjustmentEngine on that result, so they
 * also check that parsed data is complete enough to compute. leicaXls builds an OLE2 spreadsheet
 * byte by byte for the .xls path. Every unreadable input must raise ImportException with a
 * message.
 */
package cn.torrotec.app.data.file

import cn.torrotec.app.data.instrument.InstrumentBrand
import cn.torrotec.app.data.instrument.InstrumentSimulationSamples
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectImportParserTest {
    /**
     * toByteArray encodes as UTF-8, so non-ASCII station names reach the parser as UTF-8 bytes.
     */
    private fun parse(name: String, text: String) = ProjectImportParser.parse(name, text.toByteArray())
    private fun sample(brand: InstrumentBrand) = parse(brand.parserFileName, InstrumentSimulationSamples.sampleText(brand))
    /**
     * single throws when the target is missing or occurs more than once, so every lookup also
     * asserts there is exactly one such observation, and station does the same for names.
     */
    private fun RawProjectFile.obs(target: String): RawObservation = observations.single { it.target == target }
    private fun RawProjectFile.station(name: String) = stations.single { it.name == name }

    @Test
    fun everyBrandSampleParsesUnderItsFileNameAndComputes() {
        // Auto and Topcon send .txt: GSI and CASS text must be told apart by content.
        InstrumentBrand.entries.forEach { brand ->
            val project = sample(brand)
            assertTrue(brand.name, project.stations.size >= 2)
            // The adjustment must return exactly as many stations as were parsed, so a sample the
            // engine cannot use in full fails here even if parsing succeeded.
            assertEquals(brand.name, project.stations.size, LocalAdjustmentEngine().compute(project).stations.size)
        }
        assertEquals(listOf("测站1", "P001", "P002"), sample(InstrumentBrand.Auto).stations.map { it.name })
        assertEquals(listOf("点一", "点二", "点三"), sample(InstrumentBrand.Topcon).stations.map { it.name })
    }

    @Test
    fun leicaGsiWordsGiveDmsAnglesMetresAndTargetCoordinates() {
        val project = sample(InstrumentBrand.Leica)
        val p001 = project.obs("P001")
        assertEquals("测站1", p001.station)
        // Directions stay in packed degree-minute-second form: 12.3456 reads as 12°34'56", not as
        // decimal degrees.
        assertEquals(12.3456, p001.direction!!, 1e-9)
        assertEquals(65.151, p001.slopeDistance!!, 1e-9)
        assertEquals(0.123, p001.height!!, 1e-9)
        assertEquals(347.272, project.obs("P002").direction!!, 1e-9)
        val p002 = project.station("P002")
        assertEquals(listOf(4023.282, 3006.382, 45.517), listOf(p002.x, p002.y, p002.z))
    }

    @Test
    fun sokkiaSdrStationAndBothObservationRecords() {
        val project = sample(InstrumentBrand.Sokkia)
        val st = project.station("ST01")
        assertEquals(listOf(2000.0, 1000.0, 10.0, 1.5), listOf(st.x, st.y, st.z, st.instrumentHeight))
        assertEquals(11, st.type)
        val p001 = project.obs("P001")
        assertEquals(listOf(12.3456, 123.456), listOf(p001.direction, p001.slopeDistance))
        // Zenith 89°12'34" is stored as the elevation angle 0°47'26".
        assertEquals(0.4726, p001.vangle!!, 1e-9)
        val p002 = project.obs("P002")
        // P002 comes from the second record form and also carries a target height, so both
        // observation layouts are checked.
        assertEquals(listOf(45.0, 120.0, 1.234), listOf(p002.direction, p002.slopeDistance, p002.targetHeight))
    }

    @Test
    fun nikonRawBacksightAndShotsHangOnTheLastStation() {
        val project = sample(InstrumentBrand.Nikon)
        assertEquals(1.5, project.station("ST01").instrumentHeight)
        assertEquals(0.0, project.obs("BS01").direction)
        val p001 = project.obs("P001")
        assertEquals(listOf("ST01", 12.3456, 123.456, 1.234), listOf(p001.station, p001.direction, p001.slopeDistance, p001.targetHeight))
        assertEquals(0.321, project.obs("P002").targetHeight)
    }

    @Test
    fun trimbleJobXmlAndCassDatPointsAreControlPoints() {
        val jxl = sample(InstrumentBrand.Trimble)
        val a = jxl.station("A")
        assertEquals(listOf(3000.0, 4000.0, 20.0, 11), listOf(a.x, a.y, a.z, a.type))
        assertEquals(10, jxl.station("B").type)
        assertEquals(listOf("A", 12.3456, 14.142), jxl.obs("B").let { listOf(it.station, it.direction, it.slopeDistance) })
        val dat = sample(InstrumentBrand.Cass)
        // CASS .dat only lists points, so the result has coordinate stations and no observations
        // at all.
        assertEquals(listOf(1010.0, 2010.0, 11.0), dat.station("点二").let { listOf(it.x, it.y, it.z) })
        assertTrue(dat.observations.isEmpty())
    }

    @Test
    fun jsonProjectDecodesByNameAndByContent() {
        val json = """{"stations":[{"name":"A","type":11,"x":1.0,"y":2.0}],"observations":[{"station":"A","target":"B","distance":10.5}]}"""
        // The same JSON must decode alike under .json and .txt, so content detection for .txt has
        // to recognise JSON.
        listOf("p.json", "p.txt").forEach { name ->
            val project = parse(name, json)
            assertEquals(listOf("A"), project.stations.map { it.name })
            assertEquals(10.5, project.obs("B").distance)
        }
    }

    @Test
    fun leicaXlsStatisticsTableGivesDirectionZenithAndDistance() {
        val project = ProjectImportParser.parse("手簿.xls", leicaXls())
        assertEquals(listOf("A1", "B", "C"), project.stations.map { it.name })
        val b = project.obs("B")
        assertEquals(listOf("A1", 0.0, 100.123, null), listOf(b.station, b.direction, b.distance, b.height))
        // Zenith 89.1234 from column 7 becomes the elevation 90° − 89°12'34" = 0°47'26", stored as
        // 0.4726.
        assertEquals(0.4726, b.vangle!!, 1e-9)
        // C's zenith 90.3 is 90°30', past the horizontal, so its elevation is negative: −0°30',
        // stored as -0.3.
        assertEquals(-0.3, project.obs("C").vangle!!, 1e-9)
        assertEquals(45.3012, project.obs("C").direction)
    }

    @Test
    fun in1KnownPointsStationBlocksAndErrorsComputeAsATraverse() {
        val project = parse(
            "平面网.in1",
            """
            1.5,2,2
            A,1000,1000
            B,1000,1500
            A
            B,L,0.0000
            P1,L,56.183576
            B,A,0.0000
            P1,S,360.5551
            P1
            A,L,0.0000
            B,L,78.412424
            B,S,424.2641
            """.trimIndent(),
        )
        // The two coordinate lines after the header become type 10; P1 has no coordinate line and
        // gets type 0.
        assertEquals(listOf("A" to 10, "B" to 10, "P1" to 0), project.stations.map { it.name to it.type })
        assertEquals(listOf(1000.0, 1500.0), listOf(project.station("B").x, project.station("B").y))
        // The direction and the distance to the same target are one observation; azimuths are skipped.
        assertEquals(
            listOf(
                RawObservation("A", "B", direction = 0.0),
                RawObservation("A", "P1", direction = 56.183576, distance = 360.5551),
                RawObservation("P1", "A", direction = 0.0),
                RawObservation("P1", "B", direction = 78.412424, distance = 424.2641),
            ),
            project.observations,
        )
        assertEquals(listOf(1.5, 2.0, 2.0), project.calculationScheme().let { listOf(it.unitWeightError, it.edmFixedError, it.edmPropError) })
        // The data fit P1 at (1300, 1200): from A, √(300² + 200²) = 360.5551, and from B, √(300² +
        // 300²) = 424.2641, so the traverse must land within 0.01 of that point.
        val p1 = LocalAdjustmentEngine().compute(project).stations.single { it.name == "P1" }
        assertEquals(1300.0, p1.x!!, 0.01)
        assertEquals(1200.0, p1.y!!, 0.01)
    }

    @Test
    fun unreadableInputThrowsImportException() {
        val empty = assertThrows(ImportException::class.java) { parse("空文件.gsi", "") }
        assertEquals("文件中未读取到测站或观测数据。", empty.message)
        // Each text is malformed for the reader its extension selects, plus an empty .sdr; each
        // must throw rather than return an empty project.
        listOf(
            "a.json" to "{not json",
            "a.txt" to "hello world",
            "a.xls" to "not an excel file",
            "a.gsi" to "110001+0000P001 21.324+0123X560",
            "a.dat" to "点一,1000.000",
            "a.raw" to "SS,P001,1,2,3",
            "a.sdr" to "",
        ).forEach { (name, text) ->
            val error = assertThrows(name, ImportException::class.java) { parse(name, text) }
            // The message must be non-null and contain a character whose code is above 0x2E80, so
            // an ASCII-only message fails.
            assertTrue(name, error.message!!.any { it.code > 0x2E80 })
        }
    }

    // A real OLE2 file: header, FAT in sector 0, directory in sector 1, then a 4096-byte Workbook
    // stream in sectors 2-9 (at the mini-stream cutoff, so it lives in regular sectors).
    private fun leicaXls(): ByteArray {
        val biff = ByteArrayOutputStream()
        fun record(id: Int, body: ByteBuffer) {
            // Only the bytes up to position() are kept, so a body buffer allocated larger than
            // what was written is trimmed.
            val bytes = body.array().copyOf(body.position())
            biff.write(le(4).putShort(id.toShort()).putShort(bytes.size.toShort()).array()); biff.write(bytes)
        }
        // A label body is row, column, a zero short, the character count and a flag byte (9
        // bytes), then two UTF-16LE bytes per character; "B" gives 9 + 2 = 11.
        fun label(row: Int, col: Int, text: String) = record(0x0204, le(9 + text.length * 2).putShort(row.toShort()).putShort(col.toShort())
            .putShort(0).putShort(text.length.toShort()).put(1).put(text.toByteArray(Charsets.UTF_16LE)))
        fun number(row: Int, col: Int, value: Double) = record(0x0203, le(14).putShort(row.toShort()).putShort(col.toShort()).putShort(0).putDouble(value))
        // position(16) keeps all 16 body bytes although only 4 were written; the remaining 12 stay
        // zero.
        record(0x0809, le(16).putShort(0x0600).putShort(0x0010).position(16))
        label(0, 0, "测站点：A1"); label(2, 1, "目标点"); label(2, 3, "归零方向均值")
        // Data rows put the target in column 1, direction in 3, zenith in 7 and distance in 9; the
        // assertions in the xls test depend on these positions.
        label(3, 1, "B"); number(3, 3, 0.0); number(3, 7, 89.1234); number(3, 9, 100.123)
        label(4, 1, "C"); number(4, 3, 45.3012); number(4, 7, 90.3); number(4, 9, 80.5)
        record(0x000A, le(0))
        // Eleven 512-byte blocks: the header, then sectors 0 to 9, so sector n starts at byte 512
        // × (n + 1).
        val file = le(512 * 11)
        file.put(byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte()))
        file.putShort(24, 0x3E).putShort(26, 3).putShort(28, 0xFFFE.toShort()).putShort(30, 9).putShort(32, 6)
            .putInt(44, 1).putInt(48, 1).putInt(56, 4096).putInt(60, -2).putInt(68, -2).putInt(76, 0)
        (1 until 109).forEach { file.putInt(76 + it * 4, -1) }
        val fat = 512
        (0 until 128).forEach { file.putInt(fat + it * 4, -1) }
        // Entry 0, for the FAT's own sector, gets -3; entry 1, for the one-sector directory, gets
        // -2.
        file.putInt(fat, -3).putInt(fat + 4, -2)
        (2..9).forEach { file.putInt(fat + it * 4, if (it == 9) -2 else it + 1) }
        fun entry(index: Int, name: String, type: Int, child: Int, start: Int, size: Int) {
            val at = 1024 + index * 128
            file.position(at); file.put(name.toByteArray(Charsets.UTF_16LE))
            // The name length counts a terminating zero character: "Root Entry" gives (10 + 1) × 2
            // = 22 bytes, and the zero-filled buffer already holds the terminator.
            file.putShort(at + 64, ((name.length + 1) * 2).toShort()).put(at + 66, type.toByte()).put(at + 67, 1)
                .putInt(at + 68, -1).putInt(at + 72, -1).putInt(at + 76, child).putInt(at + 116, start).putInt(at + 120, size)
        }
        entry(0, "Root Entry", 5, 1, -2, 0)
        entry(1, "Workbook", 2, -1, 2, 4096)
        // Sector 2 begins at byte 1536, and 1536 + 4096 fills the 5632-byte buffer exactly, so
        // records longer than 4096 bytes would throw BufferOverflowException.
        file.position(1536); file.put(biff.toByteArray())
        return file.array()
    }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
}
