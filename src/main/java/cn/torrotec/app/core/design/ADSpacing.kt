package cn.torrotec.app.core.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ADSpacing {
    val Xs: Dp = 4.dp
    val Sm: Dp = 8.dp
    val Md: Dp = 12.dp
    val Lg: Dp = 16.dp
    val Xl: Dp = 20.dp
    /**
     * Page holds the same 16dp as Lg, so changing one does not change the other.
     */
    val Page: Dp = 16.dp
}
