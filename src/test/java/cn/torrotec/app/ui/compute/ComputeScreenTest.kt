/*
 * Shows ComputeScreen alone on a ComponentActivity with a precomputed result. It checks that the
 * screen's buttons hand their events to the callbacks: disable receives the suspect record,
 * restore is signalled, and start passes the project on after a delay.
 */
package cn.torrotec.app.ui.compute

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.testing.componentActivityAround
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ComputeScreenTest {
    private val rule = createComposeRule()

    @get:Rule val rules: RuleChain = componentActivityAround(rule)

    // The blunder project with a re-measured distance A -> P1 already disabled.
    private val project = blunderProject.copy(
        observations = blunderProject.observations + RawObservation("A", "P1", distance = 474.3916, isDisabled = true),
    )

    @Test
    fun showsAnalysisAndGrossErrorsAndHandsActionsToTheShell() {
        val scheme = AdjustmentScheme()
        val result = LocalAdjustmentEngine().compute(project, scheme)
        val flagged = mostSuspect(result)
        assertEquals("P1" to "P2", flagged.station to flagged.target)
        var computed: RawProjectFile? = null
        var disabled: GrossErrorRecord? = null
        var restored = false
        rule.setContent {
            // Callbacks in order: run (returning true), then disable, restore, and a last one left
            // empty.
            ComputeScreen(project, result, scheme, { computed = it; true }, { disabled = it }, { restored = true }, {})
        }

        rule.onNodeWithText(buildQualityAnalysis(result, scheme).title).assertExists()
        rule.onNodeWithText("${flagged.kind.title} ${flagged.station}->${flagged.target}").assertExists()
        rule.onAllNodesWithText("禁用")[0].performClick()
        // The screen hands over the very record it showed; nothing is recomputed here.
        assertEquals(flagged, disabled)
        // Found without a rerun, since the disable callback only records its argument.
        rule.onNodeWithText("恢复").performClick()
        assertTrue(restored)
        rule.onNodeWithText("开始平差").performClick()
        // The run shows step 01 for 320 ms before it hands the project over.
        rule.mainClock.advanceTimeBy(400)
        // Equal to the project given, so the screen passes it on exactly as it received it.
        assertEquals(project, computed)
    }
}
