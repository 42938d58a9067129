package cn.torrotec.app.ui.compute

import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.GrossErrorRecord
import kotlin.math.abs

// Angle closure is checked first; the height closure is only reported when the angle closure is within limit.
private fun closureDeviationIssues(result: AdjustmentResult): List<QualityIssue> {
    // Yields at most one issue per record; records whose closures are null or within limit are
    // dropped.
    return result.closureRecords.mapNotNull { record ->
        val angleClosure = record.angleClosure
        val hClosure = record.hClosure
        when {
            angleClosure != null && abs(angleClosure) > record.limit -> QualityIssue(
                title = "角度闭合差超限",
                message = "${record.points} 闭合差 ${"%.2f".format(angleClosure)}″，限差 ${"%.2f".format(record.limit)}″。",
                icon = ADIcons.closureRoute,
                severity = QualitySeverity.Danger
            )

            // The same record.limit applies here, shown in millimetres, while the angle branch
            // shows it in arc seconds.
            hClosure != null && abs(hClosure) > record.limit -> QualityIssue(
                title = "高程闭合差超限",
                message = "${record.points} 闭合差 ${"%.2f".format(hClosure)}mm，限差 ${"%.2f".format(record.limit)}mm。",
                icon = ADIcons.arrowDown,
                severity = QualitySeverity.Danger
            )

            else -> null
        }
    }
}

private fun grossErrorTitle(record: GrossErrorRecord): String =
    "${record.kind.title} ${record.station} -> ${record.target}"

/**
 * Matches the level's display title text; any other title gets the no-detectable-residual advice.
 */
private fun grossErrorAdvice(record: GrossErrorRecord): String =
    when (record.level.title) {
        "高度可疑" -> "建议优先复核该观测，按最大标准化残差原则一次处理一条并重新平差。"
        "可疑" -> "建议结合闭合差路线、残差表和外业记录复核该观测。"
        else -> "未发现可探测观测残差。"
    }
