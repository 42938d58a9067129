/*
 * Drives InputScreen under Robolectric with the project held in Compose state. The last callback
 * writes each edit back, which recomposes the screen. The test adds a station and an observation,
 * renames the station, checks the overview table, and then deletes an observation and a station.
 * Text fields are found by their index among nodes with a set-text action, so the order of fields
 * on screen decides which field each index hits.
 */
package cn.torrotec.app.ui.input

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import cn.torrotec.app.testing.componentActivityAround
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class InputScreenTest {
    private val rule = createComposeRule()

    @get:Rule val rules: RuleChain = componentActivityAround(rule)

    /**
     * Because the project lives in mutableStateOf, assigning it inside the change callback
     * recomposes InputScreen. Later lookups therefore see the edited data.
     */
    private var project by mutableStateOf(
        RawProjectFile(
            stations = listOf(RawStation("A", 11, 1000.0, 1000.0, 10.0)),
            observations = listOf(RawObservation("A", "C", distance = 250.0)),
        ),
    )

    /**
     * The indices depend on which station card is open. Index 0 is always the search field.
     */
    private fun textField(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test
    fun addsEditsAndDeletesStationsAndObservationsAndTheTableFollows() {
        rule.setContent { InputScreen(project, null, {}, {}, {}, {}, {}, {}, { project = it }) }

        // An empty name (the search field is the name) adds nothing.
        val before = project
        rule.onNodeWithText("新增测站").performClick()
        // The reference is unchanged, which shows that no new project was emitted.
        assertSame(before, project)

        textField(0).performTextInput("B")
        rule.onNodeWithText("新增测站").performClick()
        // A new station is placed ahead of the existing ones.
        assertEquals(listOf("B", "A"), project.stations.map { it.name })

        // The new station is open: fields are search, 点号, X, Y, H, then its observation's
        // 目标, 方向, 距离, 高差.
        rule.onNodeWithText("添加观测").performClick()
        // Index 5 is the new observation's target and index 7 its distance. The observation's
        // from-name is the open station.
        textField(5).performTextInput("A")
        textField(7).performTextInput("123.4")
        assertEquals(RawObservation("B", "A", distance = 123.4), project.observations.last())
        // Renaming the station also rewrites the from-name of its observation.
        textField(1).performTextReplacement("B1")
        assertEquals(RawObservation("B1", "A", distance = 123.4), project.observations.last())

        rule.onNodeWithText("数据总览").performClick()
        rule.onNodeWithText("123.4").assertExists()
        // 250 is the initial A to C distance, so the table lists both observations.
        rule.onNodeWithText("250").assertExists()

        rule.onNodeWithText("测站录入").performClick()
        rule.onNodeWithText("B1").performClick()
        rule.onNodeWithContentDescription("删除观测").performClick()
        // Only the observation that was added is removed. The original A to C observation remains.
        assertEquals(listOf(RawObservation("A", "C", distance = 250.0)), project.observations)
        rule.onNodeWithText("数据总览").performClick()
        assertEquals(0, rule.onAllNodesWithText("123.4").fetchSemanticsNodes().size)

        // Deleting a station takes the observations at either end with it.
        rule.onNodeWithText("测站录入").performClick()
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("删除测站").performClick()
        assertEquals(listOf("B1"), project.stations.map { it.name })
        // The A to C observation goes with station A even though C is not itself a station.
        assertEquals(emptyList<RawObservation>(), project.observations)
    }
}
