/*
 * Renders one station card in the input list and turns its edit events into new project values.
 * The lazy list calls invoke with a position into items. The pair at that position supplies the
 * station and its index in the full project, and the station's observations are gathered by point
 * name. Every edit is applied to the project captured at construction and sent out through
 * onProjectChange. Expansion is written straight into the shared expandedStationIndex state.
 */
package cn.torrotec.app.ui.input

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import cn.torrotec.app.domain.model.addingObservation
import cn.torrotec.app.domain.model.deletingObservation
import cn.torrotec.app.domain.model.deletingStation
import cn.torrotec.app.domain.model.replacingObservation
import cn.torrotec.app.domain.model.replacingStation

/**
 * Draws one station row. The argument i is the position in items, while originalIndex is what the
 * expanded-row state records.
 */
class StationItemContent(
    private val items: List<Pair<Int, RawStation>>,
    private val project: RawProjectFile?,
    private val isTrigHeightMode: Boolean,
    private val onProjectChange: (RawProjectFile) -> Unit,
    private val expandedStationIndex: MutableState<Int?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Wraps the card in a composable lambda and calls it with the given composer. The row position
     * i indexes items, so it must lie within 0 until items.size.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) = (@Composable {
        // Expansion is compared by originalIndex, not i, so it follows the station rather than the
        // row position.
        val (originalIndex, station) = items[i]
        // Captured once, so every callback below works on the same snapshot and does nothing when
        // no project is open. Station edits and deletion locate the station by station.name, the
        // name the card was built with. A rename is therefore applied to the station stored under
        // its previous name.
        val currentProject = project
        // Observations of this station, paired with their index in the whole project
        val stationObservations = currentProject?.observations
            .orEmpty()
            .mapIndexed { index, observation -> index to observation }
            .filter { (_, observation) -> samePointName(observation.station, station.name) }
        // Observation callbacks receive indices into the whole project's observation list, not
        // positions within this station.
        StationRow(
            station = station,
            observations = stationObservations,
            isTrigHeightMode = isTrigHeightMode,
            expanded = expandedStationIndex.value == originalIndex,
            onToggleExpanded = {
                expandedStationIndex.value =
                    if (expandedStationIndex.value == originalIndex) {
                        // Tapping the expanded station collapses it. The single shared state
                        // allows at most one expanded station.
                        null
                    } else {
                        // Storing this index replaces any other, so opening one card closes the
                        // previously open one.
                        originalIndex
                    }
            },
            onStationChange = { next ->
                currentProject?.let { project ->
                    onProjectChange(project.replacingStation(station.name, next))
                }
            },
            onDeleteStation = {
                currentProject?.let { project ->
                    onProjectChange(project.deletingStation(station.name))
                }
                expandedStationIndex.value = null
            },
            onAddObservation = {
                currentProject?.let { project ->
                    onProjectChange(project.addingObservation(RawObservation(station.name, "")))
                    // Keeps this station expanded after the empty observation is added, and only
                    // when a project exists.
                    expandedStationIndex.value = originalIndex
                }
            },
            onObservationChange = { index, next ->
                currentProject?.let { project ->
                    onProjectChange(project.replacingObservation(index, next))
                }
            },
            onDeleteObservation = { index ->
                currentProject?.let { project ->
                    onProjectChange(project.deletingObservation(index))
                }
            }
        )
    } as (Composer, Int) -> Unit)(composer, 0)
}
