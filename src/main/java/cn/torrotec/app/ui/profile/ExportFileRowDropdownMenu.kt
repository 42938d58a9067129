/*
 * Renders the three entries of an exported file's row menu (share, rename, delete) as items for a
 * dropdown whose visibility the caller holds in menuExpanded. The caller owns the expanded flag
 * and all three actions, and this composable only links each click to them. No state of its own is
 * kept, so it can be redrawn freely.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons

// Each item closes the menu before running its action.
@Composable
internal fun ExportFileRowDropdownMenu(
    onShare: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("分享", color = ADColors.textPrimary) },
        leadingIcon = { Icon(ADIcons.share, contentDescription = null, tint = ADColors.textSecondary) },
        onClick = {
            menuExpanded.value = false
            onShare()
        },
    )
    DropdownMenuItem(
        text = { Text("重命名", color = ADColors.textPrimary) },
        leadingIcon = { Icon(ADIcons.edit, contentDescription = null, tint = ADColors.textSecondary) },
        onClick = {
            menuExpanded.value = false
            onRename()
        },
    )
    // Delete takes the danger colour on both label and icon, while the other two items use primary
    // text with a secondary icon tint.
    DropdownMenuItem(
        text = { Text("删除", color = ADColors.danger) },
        leadingIcon = { Icon(ADIcons.delete, contentDescription = null, tint = ADColors.danger) },
        onClick = {
            menuExpanded.value = false
            onDelete()
        },
    )
}
