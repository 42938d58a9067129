/*
 * Checks buildQualityAnalysis, which turns an AdjustmentResult and the default AdjustmentScheme
 * into a status, a title, a list of issues and display metrics. Each test builds a result through
 * the result helper, changing only the posterior unit weight error, the relative-precision
 * denominators, the closure records or the gross-error levels, and then reads the analysis back.
 * All other fields stay neutral, so any issue raised comes from the one input that was changed.
 */
package cn.torrotec.app.ui.compute

import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.ClosureRecord
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.NetworkSummary
import cn.torrotec.app.domain.model.ObservationKind
import cn.torrotec.app.domain.model.PointErrorRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QualityAnalysisTest {
    // Default scheme: grade P2 (国家四等, relative precision 1/35000), prior unit weight 2.5".
    private val scheme = AdjustmentScheme()

    /**
     * postMu goes into both the result and its NetworkSummary. Each denominator d becomes a
     * PointErrorRecord with relativePrecision 1/d. Each gross-error level becomes a
     * GrossErrorRecord whose other values never change, so only the level can affect the outcome.
     */
    private fun result(
        postMu: Double = 2.0,
        denominators: List<Int> = listOf(60000, 40000),
        closures: List<ClosureRecord> = emptyList(),
        gross: List<GrossErrorLevel> = emptyList(),
    ) = AdjustmentResult(
        "t", "", NetworkMethod.Planar, emptyList(), closures, emptyList(), emptyList(),
        denominators.map { PointErrorRecord("A", "B", 0.0, 0.001, 0.001, relativePrecision = 1.0 / it, relativeDenominator = it, t = 0.0, distance = 100.0, ma = 0.0) },
        emptyList(), emptyList(), emptyList(), emptyList(),
        gross.map { GrossErrorRecord(ObservationKind.Direction, "A", "B", 9.0, "\"", 4.0, 4.0, 0.5, 6.0, 1.0, "none", 9.0, it) },
        postMu, null, NetworkSummary(2, 2, 4, 0.01, 0.001, 0.005, 0.0, 0.0, postMu, 400.0, 100.0, 80.0, 120.0, 1, 3), null,
    )

    /**
     * Only the angle closure, the height closure and the shared limit vary. Either closure may be
     * null.
     */
    private fun closure(angle: Double?, height: Double?, limit: Double) =
        ClosureRecord(1, "闭合导线", "A-B-C", 0.0, 0.0, 0.0, 300.0, 0, 100.0, height, 3, limit, listOf("A", "B", "C"), angle, null)

    private fun analyse(result: AdjustmentResult) = buildQualityAnalysis(result, scheme)

    @Test
    fun cleanResultMeetsGrade() {
        val analysis = analyse(result())
        assertTrue(analysis.passed)
        assertEquals("满足", analysis.status)
        assertEquals("满足 国家四等 精度要求", analysis.title)
        assertTrue(analysis.issues.isEmpty())
        // Of 60000 and 40000, the smaller denominator is the one reported. That is 1/40000, which
        // still beats the grade's 1/35000.
        assertTrue("最弱相对精度" to "1/40000" in analysis.metrics)
    }

    @Test
    fun unitWeightRatioGradesWarningThenDanger() {
        // 3.25 / 2.5 = 1.3 warns, 4.0 / 2.5 = 1.6 fails.
        val warn = analyse(result(postMu = 3.25))
        assertEquals("需复核" to "单位权中误差偏大", warn.status to warn.issues.single().title)
        assertEquals("国家四等 等级基本可用", warn.title)
        val danger = analyse(result(postMu = 4.0))
        assertEquals("不满足", danger.status)
        assertEquals(QualitySeverity.Danger, danger.issues.single().severity)
    }

    @Test
    fun precisionClosuresAndSuspectsRaiseIssues() {
        // 20000 falls short of the grade's 35000, so the precision issue is the only one raised.
        // An empty list yields no statistic, and this gives a review status rather than a failure.
        assertEquals("最弱相对精度未满足等级", analyse(result(denominators = listOf(20000))).issues.single().title)
        val noStats = analyse(result(denominators = emptyList()))
        assertEquals("需复核" to "相对精度未形成有效统计", noStats.status to noStats.issues.single().title)
        // The height closure is only reported when the angle closure is within its limit.
        val closures = analyse(result(closures = listOf(closure(12.0, 30.0, 10.0), closure(3.0, 30.0, 10.0), closure(null, 5.0, 10.0))))
        // The first closure's angle of 12 exceeds its limit of 10, so only the angle issue is
        // raised for it. The second closure's angle of 3 passes, so its height of 30 over 10 is
        // reported. The third closure's height of 5 is within its limit.
        assertEquals(listOf("角度闭合差超限", "高程闭合差超限"), closures.issues.map { it.title })
        // A highly suspect observation outranks merely suspect ones in the single summary issue.
        val suspects = analyse(result(gross = listOf(GrossErrorLevel.Suspicious, GrossErrorLevel.Severe, GrossErrorLevel.Normal)))
        assertEquals("存在高度可疑观测", suspects.issues.single().title)
        // One Severe record fails the whole analysis. Normal records raise nothing.
        assertEquals("不满足", suspects.status)
    }
}
