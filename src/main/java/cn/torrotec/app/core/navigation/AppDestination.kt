/*
 * Fixed set of app destinations, each pairing a display title with an ADIcons vector; entries keep
 * their declaration order.
 */
package cn.torrotec.app.core.navigation

import androidx.compose.ui.graphics.vector.ImageVector

import cn.torrotec.app.core.design.ADIcons

enum class AppDestination(val title: String, val icon: ImageVector) {
    Home("首页", ADIcons.home),
    Input("录入", ADIcons.input),
    Compute("计算", ADIcons.compute),
    Results("成果", ADIcons.results),
    Profile("我的", ADIcons.profile);
}
