/*
 * Builds the export entries of the results header menu and runs an export, closing the menu and
 * telling the user the outcome by toast. The composable emits one item per ResultExportFormat
 * entry, and resultsHeaderExport wraps exportResultFile so that a thrown error becomes a message
 * rather than a crash.
 */
package cn.torrotec.app.ui.results

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.domain.model.AdjustmentResult

@Composable
internal fun ColumnScope.ResultsHeaderDropdownContent(
    result: AdjustmentResult?,
    context: Context,
    menuExpanded: MutableState<Boolean>
) {
    ResultExportFormat.entries.forEach { format ->
        DropdownMenuItem(
            text = { Text(text = format.title, color = ADColors.textPrimary, style = MaterialTheme.typography.bodyLarge) },
            onClick = result?.let { ResultsHeaderExportAction(it, menuExpanded, this, context, format) } ?: { menuExpanded.value = false },
            leadingIcon = { Icon(format.icon, contentDescription = null, tint = ADColors.textSecondary) }
        )
    }
}

internal fun resultsHeaderExport(
    resultValue: AdjustmentResult,
    menuExpanded: MutableState<Boolean>,
    scope: ColumnScope,
    context: Context,
    format: ResultExportFormat
) {
    // The menu closes first, so it is hidden whether the export succeeds or throws.
    menuExpanded.value = false
    // runCatching catches any exception from exportResultFile; success toasts the saved file's
    // name, failure toasts the exception message, which may be null.
    runCatching { exportResultFile(context, resultValue, format) }
        .onSuccess { file ->
            Toast.makeText(context, "已保存到本地成果目录：${file.name}", Toast.LENGTH_LONG).show()
        }
        .onFailure { error ->
            Toast.makeText(context, "导出失败：${error.message}", Toast.LENGTH_LONG).show()
        }
}
