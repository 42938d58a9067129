/*
 * Lays out the parameter page as one lazy column: a header with the back action, an optional
 * network properties card, then four scheme sections. The page keeps no state of its own. Every
 * section receives the current scheme and the same onSchemeChange, so an edit comes back up as a
 * whole new AdjustmentScheme. The network card likewise returns a new RawProjectFile through
 * onProjectChange.
 */
package cn.torrotec.app.ui.parameters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADPageHeader
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * The calculation mode shows only the scheme cards; the project mode (from Input) puts the
 * project's network properties first.
 */
@Composable
fun ParameterScreen(
    project: RawProjectFile?,
    scheme: AdjustmentScheme,
    onProjectChange: (RawProjectFile) -> Unit,
    onSchemeChange: (AdjustmentScheme) -> Unit,
    onBack: () -> Unit,
    title: String,
    isCalculationMode: Boolean,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = ADSpacing.page),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.lg),
    ) {
        item { ADPageHeader(title = title, onBack = onBack) }
        // The network card needs both conditions. In project mode with a null project it is left
        // out, and the scheme cards still show.
        if (!isCalculationMode && project != null) {
            item { NetworkPropertiesItem(project, onProjectChange) }
        }
        item { AdjustmentMethodItem(scheme, onSchemeChange) }
        item { MeasurementErrorItem(scheme, onSchemeChange) }
        item { LimitItem(scheme, onSchemeChange) }
        item { ElevationAdjustmentItem(scheme, onSchemeChange) }
    }
}
