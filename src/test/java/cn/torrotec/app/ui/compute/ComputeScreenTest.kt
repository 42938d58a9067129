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

    // The blunder project with a re-measured distance A -> P1 already disabled.
    private val project = blunderProject.copy(
        observations = blunderProject.observations + RawObservation("A", "P1", distance = 474.3916, isDisabled = true),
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
