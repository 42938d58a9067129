package cn.torrotec.app.ui.compute

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.domain.model.RawProjectFile

// True when the project file has at least one station or one observation.
private fun RawProjectFile?.hasInputData(): Boolean {
    // A null file counts as having no input. The null check must come first so the smart cast
    // allows reading stations and observations.
    return this != null &&
        (stations.isNotEmpty() || observations.isNotEmpty())
}

@Composable
private fun AdjustmentAnalysisIssueRow(issue: QualityIssue) {
    // Top alignment keeps the badge level with the title when the detail wraps onto several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The badge fills with the issue colour at 12% alpha, and the icon uses the full colour.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(issue.color.copy(alpha = .12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative because the title text carries the meaning.
            Icon(issue.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = issue.color)
        }
        // Weight 1 gives the text all width left after the 26dp badge, so long details wrap.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(issue.title, style = MaterialTheme.typography.labelLarge, color = ADColors.textPrimary)
            Text(
                text = issue.detail,
                style = MaterialTheme.typography.bodySmall,
                color = ADColors.textSecondary,
            )
        }
    }
}
