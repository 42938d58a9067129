package cn.torrotec.app.ui.results

import androidx.compose.runtime.Composer

/**
 * Holds every argument so the results content can be run again later with a fresh Composer. The
 * captured changed and defaultMask are kept apart from the changedFlags given on each call.
 */
internal class ResultsScreenLambda1(private val result: cn.torrotec.app.domain.model.AdjustmentResult, private val scale: Float, private val seed: Long, private val showDetails: Boolean, private val showLabels: Boolean, private val options: GraphLayerOptions, private val expanded: Boolean, private val record: cn.torrotec.app.domain.model.ClosureRecord, private val onSelect: () -> kotlin.Unit, private val onRetry: () -> kotlin.Unit, private val onTap: (kotlin.Any) -> kotlin.Unit, private val onAction: () -> kotlin.Unit, private val onTap2: (kotlin.Any) -> kotlin.Unit, private val onClose: () -> kotlin.Unit, private val onClear: () -> kotlin.Unit, private val onReset: () -> kotlin.Unit, private val content4: (kotlin.Any, kotlin.Any, kotlin.Any, kotlin.Any) -> kotlin.Unit, private val onOpen: (kotlin.Any) -> kotlin.Unit, private val onCopy: (kotlin.Any) -> kotlin.Unit, private val onShare: (kotlin.Any) -> kotlin.Unit, private val changed: Int, private val defaultMask: Int) : Function2<Composer,Int,Unit> {
  override fun invoke(composer: Composer, changedFlags: Int) {
    // Passes the captured values unchanged, then the composer and flags from this call.
    resultsScreenContent(result, scale, seed, showDetails, showLabels, options, expanded, record, onSelect, onRetry, onTap, onAction, onTap2, onClose, onClear, onReset, content4, onOpen, onCopy, onShare, changed, defaultMask, composer, changedFlags)
  }
}
