package cn.torrotec.app.core.design

import androidx.compose.ui.graphics.Color

/**
 * Light palette only. Literals are 0xAARRGGBB, all fully opaque. ADTheme maps just some of these
 * into Material roles.
 */
object ADColors {
    val Background = Color(0xFFF7FAFC)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceMuted = Color(0xFFF3F6FA)

    val CardTint = Color(0xFFF1F5F9)
    val Primary = Color(0xFF1764D8)
    val PrimarySoft = Color(0xFFE8F0FF)
    val TabSelectedBlue = Color(0xFF1F6FE5)
    val NavInactive = Color(0xFF2B3E5F)

    val TextPrimary = Color(0xFF111827)
    val TextSecondary = Color(0xFF64748B)
    val TextTertiary = Color(0xFF94A3B8)

    val Success = Color(0xFF059669)
    val SuccessSoft = Color(0xFFE5F7EF)
    val Danger = Color(0xFFEF4444)
    val DangerSoft = Color(0xFFFEECEC)
    val Warning = Color(0xFFF59E0B)
    val WarningSoft = Color(0xFFFFF7E6)

    val Border = Color(0xFFE2E8F0)
    val Stroke = Color(0xFFDCE5EF)
}
