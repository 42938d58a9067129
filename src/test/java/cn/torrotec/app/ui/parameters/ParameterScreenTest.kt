/*
 * Checks ParameterScreen in its two modes, with the project and scheme held in Compose state so
 * the screen's callbacks feed back into it. In calculation mode the test picks trigonometric
 * levelling, raises refraction by one step and picks a planar grade. It then checks the resulting
 * scheme and runs LocalAdjustmentEngine with it, to confirm that the height of B follows the new
 * coefficient. In project mode it renames the network.
 */
package cn.torrotec.app.ui.parameters

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import cn.torrotec.app.testing.componentActivityAround
import kotlin.math.cos
import kotlin.math.tan
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class ParameterScreenTest {
    private val rule = createComposeRule()

    @get:Rule val rules: RuleChain = componentActivityAround(rule)

    // One trigonometric height line from the known height A (100 m) to B: 5° up, 1000 m slope.
    private var project by mutableStateOf(
        RawProjectFile(
            stations = listOf(RawStation("A", 1, z = 100.0), RawStation("B", 0)),
            observations = listOf(RawObservation("A", "B", vangle = 5.0, slopeDistance = 1000.0)),
        ),
    )
    private var scheme by mutableStateOf(AdjustmentScheme())

    @Test
    fun calculationParametersReachTheNextAdjustment() {
        rule.setContent { ParameterScreen(project, scheme, { project = it }, { scheme = it }, {}, "计算参数", true) }
        // With the last argument true, the network properties section is absent.
        rule.onNodeWithText("网络属性").assertDoesNotExist()

        rule.onNodeWithText("三角高程").performClick()
        // The refraction stepper is the last one on the screen.
        rule.onAllNodesWithText("+").apply { get(fetchSemanticsNodes().size - 1).performClick() }
        rule.onNodeWithText("平面等级").performClick()
        rule.onNodeWithText("国家三等").performClick()
        // Comparing against a fresh AdjustmentScheme with only these three fields set proves that
        // nothing else was changed.
        assertEquals(AdjustmentScheme(levelingMethod = "trig", refractionCoeff = 0.17, planarGrade = "P1"), scheme)

        // Worked numbers: 1000·cos 5° ≈ 996.195 m of horizontal distance, and 996.195·tan 5° ≈
        // 87.156 m of rise.
        val horizontal = 1000.0 * cos(Math.toRadians(5.0))
        // The curvature and refraction term is 0.83·996.195²/6.37e6/2 ≈ 0.0647 m, so the expected
        // height is about 187.221 m.
        val expected = 100.0 + horizontal * tan(Math.toRadians(5.0)) + (1 - 0.17) * horizontal * horizontal / 6.37e6 / 2
        val height = LocalAdjustmentEngine().compute(project, scheme).stations.first { it.name == "B" }.z!!
        // The tolerance is 0.1 mm.
        assertEquals(expected, height, 1e-4)
    }

    @Test
    fun projectModeEditsTheNetworkName() {
        rule.setContent { ParameterScreen(project, scheme, { project = it }, { scheme = it }, {}, "项目参数设置", false) }
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("北区导线")
        // The first text field in project mode is the network name. Replacing it updates
        // projectName.
        assertEquals("北区导线", project.projectName)
    }
}
