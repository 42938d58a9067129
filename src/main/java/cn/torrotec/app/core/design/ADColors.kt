/*
 * Fixed palette shared by the Material color scheme and the text styles; each entry is an opaque
 * Color built from a 32-bit ARGB literal.
 */
package cn.torrotec.app.core.design

import androidx.compose.ui.graphics.Color

object ADColors {
    val background = Color(0xFFF7FAFC)
    /**
     * surface also serves as onPrimary in the theme, so it sets the content color on primary
     * fills.
     */
    val surface = Color(0xFFFFFFFF)
    val surfaceMuted = Color(0xFFF3F6FA)

    val cardTint = Color(0xFFF1F5F9)
    val primary = Color(0xFF1764D8)
    val primarySoft = Color(0xFFE8F0FF)
    val tabSelectedBlue = Color(0xFF1F6FE5)
    val navInactive = Color(0xFF2B3E5F)

    val textPrimary = Color(0xFF111827)
    val textSecondary = Color(0xFF64748B)
    val textTertiary = Color(0xFF94A3B8)

    val success = Color(0xFF059669)
    val successSoft = Color(0xFFE5F7EF)
    val danger = Color(0xFFEF4444)
    val dangerSoft = Color(0xFFFEECEC)
    val warning = Color(0xFFF59E0B)
    val warningSoft = Color(0xFFFFF7E6)

    val border = Color(0xFFE2E8F0)
    val stroke = Color(0xFFDCE5EF)
}
