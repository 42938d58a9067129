/*
 * Exports one eight-point levelling result once per ResultExportFormat and reads each file back by
 * its own format: the Word zip's entries and a height cell, the CSV station block, the PDF's page
 * count and closing, and a tab-separated text row. The PDF checks rest on the SkeletonPdfDocument
 * shadow, which writes one page object per started page and counts unclosed documents. A repeat
 * CSV export and ExportFileStore's listing close the test.
 */
package cn.torrotec.app.ui.results

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.torrotec.app.data.file.ExportFileStore
import cn.torrotec.stubs.pdf.SkeletonPdfDocument
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SkeletonPdfDocument::class])
class ResultExportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun eachFormatWritesThatFormatIntoTheListedExportFolder() {
        val result = levellingLoopResult(points = 8)
        val files = ResultExportFormat.entries.associateWith { exportResultFile(context, result, it) }
        val station = result.stations.first()
        // Heights are compared as the exports print them, with four decimals: a z of 10.0 reads
        // "10.0000".
        val height = "%.4f".format(station.z)

        ZipFile(files.getValue(ResultExportFormat.Word)).use { zip ->
            assertEquals(
                setOf("[Content_Types].xml", "_rels/.rels", "word/document.xml"),
                zip.entries().asSequence().map { it.name }.toSet()
            )
            val document = zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText()
            assertTrue(document.contains("<w:t xml:space=\"preserve\">$height</w:t>"))
        }

        // The byte order mark is stripped so the header matches exactly. The station block then
        // runs from the row after the header to the first empty line.
        val rows = files.getValue(ResultExportFormat.Csv).readText().removePrefix("\uFEFF").lines()
        val header = rows.indexOf("点名,类型,X (m),Y (m),H (m)")
        assertEquals(result.stations.size, rows.drop(header + 1).takeWhile { it.isNotEmpty() }.size)
        assertTrue(rows[header + 1].startsWith("${station.name},${station.typeLabel},") && rows[header + 1].endsWith(",$height"))

        // A page per 55 lines (14 pt between A4's 36 pt margins): the title, then per section a
        // blank line, its title, the column row and its rows. The document is closed after writing.
        val lines = 1 + reportSections(result).sumOf { 3 + it.rows.size }
        val pdf = files.getValue(ResultExportFormat.Pdf).readText(Charsets.ISO_8859_1)
        // With one page the count below would pass however the lines were split, so the report
        // must overflow the first page.
        assertTrue(lines > 55)
        // This is ceiling division: 60 lines give (60 + 54) / 55 = 2 pages, and 111 lines give 3.
        assertEquals((lines + 54) / 55, Regex("/Type /Page\\b").findAll(pdf).count())
        assertEquals(0, SkeletonPdfDocument.openDocuments())

        assertTrue(files.getValue(ResultExportFormat.Text).readText().contains("${station.name}\t${station.typeLabel}\t"))

        // A second export in the same second gets its own name; the file manager lists all files.
        val again = exportResultFile(context, result, ResultExportFormat.Csv)
        assertNotEquals(files.getValue(ResultExportFormat.Csv).name, again.name)
        // The listing must be exactly this test's files, one per format plus the repeat, so
        // nothing else may be written there.
        assertEquals(
            (files.values + again).map { it.name }.toSet(),
            ExportFileStore(context).list().map { it.name }.toSet()
        )
    }
}
