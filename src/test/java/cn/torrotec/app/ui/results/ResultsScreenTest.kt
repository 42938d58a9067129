/*
 * Checks the results screen through Compose test rules on Robolectric. A network computed by
 * LocalAdjustmentEngine must lay out north up, an absent result shows the empty text, and a
 * two-point levelling loop is walked through its graph, closure, report and analysis tabs.
 * graphStationPositions links result and screen: the test takes pixel positions from it and taps
 * there, so it must match where the canvas draws stations.
 */
package cn.torrotec.app.ui.results

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.IntSize
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import cn.torrotec.app.testing.componentActivityAround
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultsScreenTest {
    private val rule = createComposeRule()

    @get:Rule val rules: RuleChain = componentActivityAround(rule)

    private fun show(result: AdjustmentResult?) = rule.setContent { ResultsScreen(result) }

    @Test
    fun planeNetworkIsDrawnNorthUpAndEastRight() {
        // Directions clockwise from B fit the engine's axes: Y north, X east (P1 lies east of A).
        val result = LocalAdjustmentEngine().compute(
            RawProjectFile(
                stations = listOf(RawStation("A", 10, 1000.0, 1000.0), RawStation("B", 10, 1000.0, 1500.0), RawStation("P1", 0)),
                observations = listOf(
                    RawObservation("A", "B", direction = 0.0),
                    RawObservation("A", "P1", direction = 56.183576, distance = 360.5551),
                    RawObservation("P1", "A", direction = 0.0),
                    RawObservation("P1", "B", direction = 78.412424, distance = 424.2641),
                ),
            ),
        )
        // Positions are in pixels for a 1000 × 1000 canvas. Screen y grows downwards, so north
        // means a smaller y.
        val at = graphStationPositions(result, IntSize(1000, 1000))
        // There is half a pixel of tolerance. A and B share their easting, so they must stand on
        // one vertical line.
        assertEquals(at.getValue("A").x, at.getValue("B").x, 0.5f)
        assertTrue(at.getValue("B").y < at.getValue("A").y)
        assertTrue(at.getValue("P1").x > at.getValue("A").x)
    }

    @Test
    fun withoutResultShowsEmptyState() {
        show(null)
        rule.onNodeWithText("暂无计算结果").assertExists()
    }

    @Test
    fun tabsShowTheResultAndAStationTapOpensItsDetails() {
        val result = levellingLoopResult(points = 2)
        show(result)

        // 平差图: zoom-in magnifies, the reset restores; a tap on a station opens its details.
        rule.onNodeWithText(result.message).assertExists()
        rule.onNodeWithContentDescription("放大").performClick()
        rule.onNodeWithText("1.28x").assertExists()
        // graphStationPositions takes no zoom, so the view is reset before the tap is aimed with
        // its positions.
        rule.onNodeWithContentDescription("复位").performClick()
        // A new point is picked because the lookup below expects a levelling correction under its
        // name.
        val station = result.stations.first { !it.isElevationKnown }
        val canvas = rule.onNodeWithTag("resultsGraphCanvas")
        // The canvas's measured size is passed so the positions match the drawn layout rather than
        // an assumed one.
        val at = graphStationPositions(result, canvas.fetchSemanticsNode().size).getValue(station.name)
        canvas.performTouchInput { click(at) }
        rule.onNodeWithText(station.name).assertExists()
        // The height may be shown by more than one node, so only the first match is required.
        rule.onAllNodesWithText("%.4f m".format(station.z)).onFirst().assertExists()
        rule.onNodeWithText("%.4f m".format(result.levelingResults.first { it.name == station.name }.correction)).assertExists()
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.onNodeWithText(station.name).assertDoesNotExist()

        rule.onNodeWithText("闭合差").performClick()
        val closure = result.closureRecords.first()
        rule.onNodeWithText(closure.points).assertExists()
        // closureMisclosure must give a pair for this record. Its second part is appended to the
        // limit, which is printed to two decimals.
        rule.onNodeWithText("%.2f%s".format(closure.limit, closureMisclosure(closure)!!.second)).assertExists()

        rule.onNodeWithText("测量报告").performClick()
        // Scrolling to a node fails if none matches, so this checks that the report holds the
        // station's height.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("%.4f".format(station.z)))

        rule.onNodeWithText("分析").performClick()
        rule.onNodeWithText("%.4f".format(result.unitWeight)).assertExists()
    }
}
