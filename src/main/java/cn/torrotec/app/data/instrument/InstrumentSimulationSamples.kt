/*
 * Supplies fixed sample instrument text for each brand. Each sample is built once from an
 * in-memory list of lines joined with "\n". sampleText maps every brand to one of five samples:
 * several brands share the CASS/DAT or SDR sample, and Auto reuses the Leica GSI text. sdrRecord
 * produces the fixed-width layout that the SDR sample needs.
 */
package cn.torrotec.app.data.instrument

object InstrumentSimulationSamples {
    private val leicaGsi = listOf(
        "110006+0000P001 21.324+01234560 31..00+00065151 33..00+00000123",
        "110007+0000P002 21.324+34727200 31..00+00065075 81..00+04023282 82..00+03006382 83..00+00045517"
    ).joinToString("\n")

    private val sokkiaSdr = listOf(
        sdrRecord("02TP", "ST01", "1000.000", "2000.000", "10.000", "1.500"),
        sdrRecord("09F1", "ST01", "P001", "123.456", "89.1234", "12.3456"),
        sdrRecord("11NM", "ST01", "P002", "45.0000", "120.000", "1.234")
    ).joinToString("\n")

    private val nikonRaw = listOf(
        "ST,ST01,1.500,BS01,0",
        "SS,P001,12.3456,123.456,1.234",
        "F1,P002,45.0000,120.000,0.321"
    ).joinToString("\n")

    private val trimbleJxl = listOf(
        "<JobXML>",
        "  <Point><Name>A</Name><East>3000</East><North>4000</North><Elevation>20</Elevation></Point>",
        "  <Point><Name>B</Name><East>3010</East><North>4010</North></Point>",
        "  <RawObservation><Station>A</Station><Target>B</Target><HorizontalAngle>12.3456</HorizontalAngle><SlopeDistance>14.142</SlopeDistance></RawObservation>",
        "</JobXML>"
    ).joinToString("\n")

    private val cassDat = listOf(
        "点一,1000.000,2000.000,10.500",
        "点二,1010.000,2010.000,11.000",
        "点三,1020.000,2020.000,12.000"
    ).joinToString("\n")

    /**
     * The when is exhaustive over the enum, so a new brand will not compile until it gets a branch
     * here.
     */
    fun sampleText(brand: InstrumentBrand): String = when (brand) {
        InstrumentBrand.Auto -> leicaGsi
        InstrumentBrand.Leica -> leicaGsi
        InstrumentBrand.Topcon,
        InstrumentBrand.Cass,
        InstrumentBrand.South,
        InstrumentBrand.Kolida,
        InstrumentBrand.HiTarget,
        InstrumentBrand.Ruide -> cassDat
        InstrumentBrand.Sokkia,
        InstrumentBrand.Suyiguang -> sokkiaSdr
        InstrumentBrand.Nikon -> nikonRaw
        InstrumentBrand.Trimble -> trimbleJxl
    }

    /**
     * Each field is padded with spaces to 16 characters and cut at 16, then appended after the
     * code with no separator. For example, sdrRecord("02TP", "ST01") is "02TP" plus "ST01" and 12
     * spaces, 20 characters in all; any field longer than 16 is truncated.
     */
    private fun sdrRecord(code: String, vararg fields: String): String =
        code + fields.joinToString(separator = "") { it.padEnd(16, ' ').take(16) }
}
