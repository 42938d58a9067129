package cn.torrotec.app.core.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radii in ascending order, from Sm at 10dp up to Hero at 28dp.
 */
object ADRadius {
    val Sm: Dp = 10.dp
    val Md: Dp = 14.dp
    val Lg: Dp = 18.dp
    val Xl: Dp = 24.dp
    val Hero: Dp = 28.dp
}
