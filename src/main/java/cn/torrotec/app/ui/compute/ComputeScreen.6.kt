package cn.torrotec.app.ui.compute

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors

// Empty-state composable: draws a centred column with an icon above a line of text.

@Composable
private fun ComputeEmptyState(
    vector: ImageVector,
    text: String
) {
    // The 16dp gap applies only between icon and text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 34.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null so accessibility services skip the icon; the text below
        // carries the meaning.
        Icon(vector, contentDescription = null, tint = ADColors.textTertiary, modifier = Modifier.size(68.dp))
        // Text longer than two lines is cut off, not wrapped further, which keeps the empty
        // state's height bounded.
        Text(text, color = ADColors.textTertiary, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
    }
}
