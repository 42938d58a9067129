/*
 * Describes one quality finding for display; its color is derived from severity, not stored.
 */
package cn.torrotec.app.ui.compute

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import cn.torrotec.app.core.design.ADColors

internal data class QualityIssue(
    val title: String,
    val detail: String,
    val icon: ImageVector,
    val severity: QualitySeverity,
) {
    /**
     * Recomputed on each read; any non-Danger severity gets the warning color.
     */
    val color: Color
        get() = if (severity == QualitySeverity.Danger) ADColors.danger else ADColors.warning
}
