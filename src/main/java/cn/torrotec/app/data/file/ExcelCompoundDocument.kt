/*
 * Reads named streams out of a compound file held fully in memory, the container format binary
 * Excel files use. The constructor checks the input, then builds the sector allocation table, the
 * directory, the mini allocation table and the root entry's mini stream, in that order. stream()
 * picks a directory entry and follows its sector chain through either the regular table or the
 * mini table. Input rejected by the first check throws ImportException, while broken chains are
 * cut short rather than reported.
 */
package cn.torrotec.app.data.file

internal class ExcelCompoundDocument(
    private val data: ByteArray,
) {
    /**
     * One parsed 128-byte directory record: size is the stream's byte length and startSector is
     * the head of its chain.
     */
    private data class DirectoryEntry(
        val name: String,
        val type: Int,
        val startSector: Int,
        val size: Long,
    )

    private val sectorSize: Int
    private val miniSectorSize: Int
    private val miniStreamCutoff: Long
    private val fat: List<Int>
    private val miniFat: List<Int>
    private val directories: List<DirectoryEntry>
    private val rootMiniStream: ByteArray

    init {
        if (!LeicaXlsParser.isBinaryExcel(data) || data.size < 512) {
            throw ImportException("不是有效的 Excel 复合文档。")
        }
        // The header stores sector sizes as powers of two, so a stored 9 gives 1 shl 9 = 512
        // bytes.
        sectorSize = 1 shl leUInt16(data, 30)
        miniSectorSize = 1 shl leUInt16(data, 32)
        miniStreamCutoff = leUInt32(data, 56)
        // The allocation table comes first because the directory, the mini table and the mini
        // stream are all chains walked through it.
        fat = readFat(data, sectorSize, readDifat(data))
        directories = readDirectories(data, sectorSize, fat, leInt32(data, 48))
        // The first entry of type 5 is taken as the root, and its chain holds the mini stream.
        val rootEntry = directories.firstOrNull { it.type == 5 }
        miniFat = readMiniFat(data, sectorSize, fat, leInt32(data, 60))
        // With no root or a negative start the mini stream stays empty, which makes stream() read
        // every entry through the regular table.
        rootMiniStream = if (rootEntry == null || rootEntry.startSector < 0) {
            ByteArray(0)
        } else {
            readRegularStream(data, sectorSize, fat, rootEntry.startSector, rootEntry.size.toInt())
        }
    }

    fun stream(names: List<String>): ByteArray {
        // Takes the first stream entry (type 2) whose name matches any candidate, ignoring case.
        val entry = directories.firstOrNull { it.type == 2 && names.any { wanted -> wanted.equals(it.name, ignoreCase = true) } }
            ?: throw ImportException("Excel 文件中未找到 Workbook 数据流。")
        // Streams below the cutoff live in the root entry's mini stream
        return if (entry.size < miniStreamCutoff && rootMiniStream.isNotEmpty()) {
            readMiniStream(rootMiniStream, miniSectorSize, miniFat, entry.startSector, entry.size.toInt())
        } else {
            readRegularStream(data, sectorSize, fat, entry.startSector, entry.size.toInt())
        }
    }

    companion object {
        /**
         * Collects the table-sector numbers kept in the header's 109 four-byte slots from byte 76,
         * skipping negative ones; nothing beyond the header is consulted.
         */
        private fun readDifat(data: ByteArray): List<Int> {
            val result = mutableListOf<Int>()
            for (index in 0 until 109) {
                val sector = leInt32(data, 76 + index * 4)
                if (sector >= 0) result += sector
            }
            return result
        }

        /**
         * Joins the listed sectors into one list of four-byte little-endian entries, where entry n
         * names the sector after sector n. With 512-byte sectors each table sector adds 128
         * entries. Sectors lying outside data are skipped.
         */
        private fun readFat(data: ByteArray, sectorSize: Int, fatSectors: List<Int>): List<Int> {
            val result = mutableListOf<Int>()
            fatSectors.forEach { fatSector ->
                val offset = fatSector.sectorOffset(sectorSize)
                if (offset < 0 || offset + sectorSize > data.size) return@forEach
                var cursor = offset
                val end = offset + sectorSize
                while (cursor + 4 <= end) {
                    result += leInt32(data, cursor)
                    cursor += 4
                }
            }
            return result
        }

        private fun readMiniFat(data: ByteArray, sectorSize: Int, fat: List<Int>, firstSector: Int): List<Int> {
            // Passing Int.MAX_VALUE as byteCount reads the chain until it ends.
            val bytes = readRegularStream(data, sectorSize, fat, firstSector, Int.MAX_VALUE)
            val result = mutableListOf<Int>()
            var cursor = 0
            while (cursor + 4 <= bytes.size) {
                result += leInt32(bytes, cursor)
                cursor += 4
            }
            return result
        }

        // Each directory entry occupies 128 bytes
        private fun readDirectories(data: ByteArray, sectorSize: Int, fat: List<Int>, firstSector: Int): List<DirectoryEntry> {
            val bytes = readRegularStream(data, sectorSize, fat, firstSector, Int.MAX_VALUE)
            val result = mutableListOf<DirectoryEntry>()
            var cursor = 0
            while (cursor + 128 <= bytes.size) {
                // The stored name length counts bytes including a two-byte terminator. Subtracting
                // it and clamping to 0..64 keeps the slice inside the 64-byte name field.
                val nameBytes = (leUInt16(bytes, cursor + 64) - 2).coerceIn(0, 64)
                val name = bytes.copyOfRange(cursor, cursor + nameBytes).toString(Charsets.UTF_16LE)
                val type = byteAt(bytes, cursor + 66).toInt()
                val startSector = leInt32(bytes, cursor + 116)
                val size = leUInt64(bytes, cursor + 120)
                // Entries with blank names are dropped.
                if (name.isNotBlank()) {
                    result += DirectoryEntry(name, type, startSector, size)
                }
                cursor += 128
            }
            return result
        }

        /**
         * Follows the chain from firstSector and appends whole sectors. It stops at a negative or
         * out-of-table sector, at a repeat (the visited set breaks loops) or at a sector beyond
         * data, then trims to byteCount. For example, byteCount 1000 with 512-byte sectors reads
         * two sectors (1024 bytes) and keeps 1000. A chain that ends early returns fewer bytes
         * without error.
         */
        private fun readRegularStream(data: ByteArray, sectorSize: Int, fat: List<Int>, firstSector: Int, byteCount: Int): ByteArray {
            if (firstSector < 0) return ByteArray(0)
            val bytes = mutableListOf<Byte>()
            val visited = mutableSetOf<Int>()
            var sector = firstSector
            while (sector >= 0 && sector < fat.size && visited.add(sector)) {
                val offset = sector.sectorOffset(sectorSize)
                if (offset < 0 || offset + sectorSize > data.size) break
                bytes += data.copyOfRange(offset, offset + sectorSize).asList()
                sector = fat[sector]
                if (bytes.size >= byteCount) break
            }
            return bytes.take(byteCount).toByteArray()
        }

        /**
         * Makes the same walk over the mini table. Mini sector n starts at byte n * miniSectorSize
         * of the root's mini stream, with no header offset.
         */
        private fun readMiniStream(rootMiniStream: ByteArray, miniSectorSize: Int, miniFat: List<Int>, firstSector: Int, byteCount: Int): ByteArray {
            if (firstSector < 0) return ByteArray(0)
            val bytes = mutableListOf<Byte>()
            val visited = mutableSetOf<Int>()
            var sector = firstSector
            while (sector >= 0 && sector < miniFat.size && visited.add(sector)) {
                val offset = sector * miniSectorSize
                if (offset < 0 || offset + miniSectorSize > rootMiniStream.size) break
                bytes += rootMiniStream.copyOfRange(offset, offset + miniSectorSize).asList()
                sector = miniFat[sector]
                if (bytes.size >= byteCount) break
            }
            return bytes.take(byteCount).toByteArray()
        }

        // The header takes the first sector, so sector 0 starts one sector in
        private fun Int.sectorOffset(sectorSize: Int): Int {
            return (this + 1) * sectorSize
        }
    }
}
