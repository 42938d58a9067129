/*
 * Wraps one export of an adjustment result as a no-argument function object. It holds the result,
 * the menu-expanded state, the column scope, the context and the export format, so that
 * resultsHeaderExport can be called later with exactly those values.
 */
package cn.torrotec.app.ui.results

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import cn.torrotec.app.domain.model.AdjustmentResult

internal class ResultsHeaderExportAction(private val result: AdjustmentResult, private val menuExpanded: MutableState<Boolean>, private val scope: ColumnScope, private val context: Context, private val format: ResultExportFormat) : Function0<Unit> {
  /**
   * Runs the export with the values captured at creation, so later changes to the caller's
   * variables are not seen.
   */
  override fun invoke() {
    resultsHeaderExport(result, menuExpanded, scope, context, format)
  }
}
