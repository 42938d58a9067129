/*
 * Row and column pair used as a key for Excel cell values.
 */
package cn.torrotec.app.data.file

internal data class ExcelCellKey(
    val row: Int,
    val column: Int,
)
