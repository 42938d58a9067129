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
internal class InputScreenLambda13(
    private val list: List<String>,
    private val file: RawProjectFile?,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val adjustmentResult: AdjustmentResult?,
    private val text8: String,
    private val text9: String,
    private val text10: String,
    private val text11: String,
    private val onAction12: () -> Unit,
    private val state13: MutableState<Int>,
    private val state14: MutableState<TemplateSchemeCode?>,
    private val onChange15: (TemplateSchemeCode) -> Unit,
    private val state16: MutableState<Int?>,
    private val showOutcomeThreeRegionTabs: Boolean
) : Function1<LazyListScope, Unit> {
    /**
     * The list scope comes last because dataOverviewLazyContent takes it after all captured
     * values.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        dataOverviewLazyContent(
            list,
            file,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onAction6,
            adjustmentResult,
            text8,
            text9,
            text10,
            text11,
            onAction12,
            state13,
            state14,
            onChange15,
            state16,
            showOutcomeThreeRegionTabs,
            lazyListScope
        )
    }
}
