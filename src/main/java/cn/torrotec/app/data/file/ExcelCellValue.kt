/*
 * Cell content read from a sheet, either a number or a text value.
 */
package cn.torrotec.app.data.file

internal sealed class ExcelCellValue {
    data class NumberValue(val number: Double) : ExcelCellValue()
    data class StringValue(val text: String) : ExcelCellValue()
}
