package cn.torrotec.app.ui.parameters

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.domain.model.GradeOption

// Dropdown entry label; the selected grade is highlighted with the primary color.
@Composable
internal fun GradeDropdownItemLabel(
    option: GradeOption,
    selected: String
) {
    // The highlight compares option.value, not the label, so selected must hold a grade value;
    // with no match, every entry stays plain.
    Text(
        text = option.label,
        style = MaterialTheme.typography.bodyMedium,
        color = if (option.value == selected) ADColors.primary else ADColors.textPrimary
    )
}
