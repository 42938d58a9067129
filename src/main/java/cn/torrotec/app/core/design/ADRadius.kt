package cn.torrotec.app.core.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radii in ascending order, from sm at 10dp up to hero at 28dp.
 */
object ADRadius {
    val sm: Dp = 10.dp
    val md: Dp = 14.dp
    val lg: Dp = 18.dp
    val xl: Dp = 24.dp
    val hero: Dp = 28.dp
}
