/*
 * Enumerates the supported instrument brands, each with a display title, a format hint, the file
 * extension given to parsed input, and the text command sent to start a download. parserFileName
 * builds a new file name from the millisecond clock and that extension.
 */
package cn.torrotec.app.data.instrument

enum class InstrumentBrand(
    val title: String,
    val formatHint: String,
    val syntheticExtension: String,
    val downloadCommand: String
) {
    Auto("自动识别", "按内容特征自动判断", "txt", "DOWNLOAD\r\n"),
    Leica("Leica / 徕卡", "GSI、徕卡文本、旧版 XLS 手簿", "gsi", "GET/M/WI21\r\n"),
    Topcon("Topcon / 拓普康", "GTS/SSS 和常见导出文本", "txt", "DOWNLOAD\r\n"),
    Sokkia("Sokkia / 索佳", "SDR33 / SDR 文本", "sdr", "SEND\r\n"),
    Nikon("Nikon / 尼康", "RAW 文本", "raw", "TRN\r\n"),
    Trimble("Trimble / 天宝", "JXL / DC 文本", "jxl", "EXPORT JOBXML\r\n"),
    Cass("CASS / DAT", "CASS、DAT 坐标和观测文本", "dat", "DOWNLOAD\r\n"),
    South("南方测绘", "常见 GSI/CASS/DAT 导出", "dat", "DOWNLOAD\r\n"),
    Kolida("科力达", "常见 GSI/CASS/DAT 导出", "dat", "DOWNLOAD\r\n"),
    HiTarget("中海达", "常见 CASS/DAT 和手簿文本", "dat", "DOWNLOAD\r\n"),
    Suyiguang("苏一光", "常见 SDR/RAW 风格手簿", "sdr", "DOWNLOAD\r\n"),
    Ruide("瑞得", "常见 CASS/DAT 和手簿文本", "dat", "DOWNLOAD\r\n");

    /**
     * The clock is read on every access, so two reads can differ; Leica, for example, yields
     * "Instrument-<millis>.gsi".
     */
    val parserFileName: String
        get() = "Instrument-${System.currentTimeMillis()}.$syntheticExtension"
}
