package cn.torrotec.app.ui.compute

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ComputeScreenTest {
    private val rule = createComposeRule()

    // The merged manifest has no ComponentActivity (ui-test-manifest is not merged), so it is
    // registered before the compose rule launches it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(rule)

    // Two known points and three new ones; directions (ddd.mmss) and distances are exact except
    // P1 -> P2, which carries a 20" blunder. A re-measured distance A -> P1 is already disabled.
    private val project = RawProjectFile(
        stations = listOf(
            RawStation("A", 10, 1000.0, 1000.0),
            RawStation("B", 10, 1000.0, 1600.0),
            RawStation("P1", 0),
            RawStation("P2", 0),
            RawStation("P3", 0),
        ),
        observations = listOf(
            RawObservation("A", "B", direction = 0.0, distance = 600.0),
            RawObservation("A", "P1", direction = 71.335420, distance = 474.3416),
            RawObservation("A", "P2", direction = 42.162530, distance = 743.3034),
            RawObservation("B", "A", direction = 0.0, distance = 600.0),
            RawObservation("B", "P2", direction = 275.423810, distance = 502.4938),
            RawObservation("B", "P3", direction = 219.482010, distance = 390.5125),
            RawObservation("B", "P1", direction = 315.0, distance = 636.3961),
            RawObservation("P1", "A", direction = 0.0, distance = 474.3416),
            RawObservation("P1", "B", direction = 63.260580, distance = 636.3961),
            RawObservation("P1", "P2", direction = 115.3419, distance = 403.1129),
            RawObservation("P2", "P1", direction = 0.0, distance = 403.1129),
            RawObservation("P2", "A", direction = 35.085520, distance = 743.3034),
            RawObservation("P2", "B", direction = 88.350810, distance = 502.4938),
            RawObservation("P2", "P3", direction = 137.201430, distance = 430.1163),
            RawObservation("P3", "B", direction = 0.0, distance = 390.5125),
            RawObservation("P3", "P2", direction = 284.392430, distance = 430.1163),
            RawObservation("A", "P1", distance = 474.3916, isDisabled = true),
        ),
    )

    @Test
    fun showsAnalysisAndGrossErrorsAndHandsActionsToTheShell() {
        val scheme = AdjustmentScheme()
        val result = LocalAdjustmentEngine().compute(project, scheme)
        val flagged = result.grossErrorRecords.filter { it.level != GrossErrorLevel.Normal }
            .maxBy { abs(it.standardizedResidual) }
        assertEquals("P1" to "P2", flagged.station to flagged.target)
        var computed: RawProjectFile? = null
        var disabled: GrossErrorRecord? = null
        var restored = false
        rule.setContent {
            ComputeScreen(project, result, scheme, { computed = it; true }, { disabled = it }, { restored = true }, {})
        }

        rule.onNodeWithText(buildQualityAnalysis(result, scheme).title).assertExists()
        rule.onNodeWithText("${flagged.kind.title} ${flagged.station}->${flagged.target}").assertExists()
        rule.onAllNodesWithText("禁用")[0].performClick()
        assertEquals(flagged, disabled)
        rule.onNodeWithText("恢复").performClick()
        assertTrue(restored)
        rule.onNodeWithText("开始平差").performClick()
        // The run shows step 01 for 320 ms before it hands the project over.
        rule.mainClock.advanceTimeBy(400)
        assertEquals(project, computed)
    }
}
