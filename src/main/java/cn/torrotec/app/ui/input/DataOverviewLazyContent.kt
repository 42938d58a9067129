/*
 * Packs every value the input screen's top section needs into one callable, so the LazyColumn
 * builder can run dataOverviewLazyContent by passing only its LazyListScope. InputScreen builds a
 * new instance each time its list content runs and invokes it at once. The object keeps nothing
 * beyond the references it was given. The three MutableState fields are the screen's own state
 * objects, so writes made through them reach InputScreen on its next composition.
 */
package cn.torrotec.app.ui.input

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * Function object that hands its captured values on to dataOverviewLazyContent when the lazy list
 * builds its content. Each field keeps the position of the parameter it feeds, so reordering
 * fields or arguments silently passes values to the wrong parameters.
 */
internal class DataOverviewLazyContent(
    private val columns: List<String>,
    private val project: RawProjectFile?,
    private val onOpenProjectParameters: () -> Unit,
    private val onNewProject: () -> Unit,
    private val onOpenLocalFiles: () -> Unit,
    private val onOpenProjectFile: () -> Unit,
    private val onOpenInstrument: () -> Unit,
    private val result: AdjustmentResult?,
    private val projectTitle: String,
    private val stationCount: String,
    private val observationCount: String,
    private val resultStatus: String,
    private val onSave: () -> Unit,
    private val selectedRegion: MutableState<Int>,
    private val templateScheme: MutableState<TemplateSchemeCode?>,
    private val onTemplateSchemeChange: (TemplateSchemeCode) -> Unit,
    private val expandedStationIndex: MutableState<Int?>,
    private val showOutcomeThreeRegionTabs: Boolean
) : Function1<LazyListScope, Unit> {
    /**
     * The list scope comes last because dataOverviewLazyContent takes it after all captured
     * values.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // Every argument is forwarded unchanged. The region, template and expanded-row states go
        // through as the same MutableState objects, not as snapshots of their values.
        dataOverviewLazyContent(
            columns,
            project,
            onOpenProjectParameters,
            onNewProject,
            onOpenLocalFiles,
            onOpenProjectFile,
            onOpenInstrument,
            result,
            projectTitle,
            stationCount,
            observationCount,
            resultStatus,
            onSave,
            selectedRegion,
            templateScheme,
            onTemplateSchemeChange,
            expandedStationIndex,
            showOutcomeThreeRegionTabs,
            lazyListScope
        )
    }
}
