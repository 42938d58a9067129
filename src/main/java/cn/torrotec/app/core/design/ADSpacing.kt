package cn.torrotec.app.core.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ADSpacing {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 20.dp
    /**
     * page holds the same 16dp as lg, so changing one does not change the other.
     */
    val page: Dp = 16.dp
}
