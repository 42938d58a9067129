package cn.torrotec.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.navigation.AppDestination

/*
 * Bottom navigation bar: lays out one tab per AppDestination, tinting the icon and
 * label of the selected tab and adding a small indicator to the Input tab when it
 * is selected.
 */
@Composable
private fun ADBottomNavigationBar(
    destination: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
) {
    // 78dp tall minus 10dp of vertical padding leaves 68dp, which fits each 62dp tab column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp)
            .background(ADColors.surface)
            .padding(top = 6.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tab order follows the declaration order of AppDestination. A tab counts as selected when
        // its entry equals the given destination, so exactly one tab is highlighted.
        AppDestination.entries.forEach { item ->
            val selected = item == destination
            // The clip comes before clickable so the press ripple stays inside the rounded shape.
            // weight(1f) gives every tab an equal share of the row's width.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(62.dp)
                    .clip(CircleShape)
                    .clickable { onDestinationSelected(item) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 52x32dp box keeps the icon slot the same size whether or not the
                // indicator is drawn, so labels line up across tabs.
                Box(
                    modifier = Modifier
                        .size(width = 52.dp, height = 32.dp)
                        .clip(CircleShape)
                        .background(Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.title,
                        modifier = Modifier.size(26.dp),
                        tint = if (selected) ADColors.tabSelectedBlue else ADColors.navInactive,
                    )
                    // Drawn only when Input is the selected tab, and centred over the icon in the
                    // same Box. Three 2dp bars (12, 16 and 10dp wide) with 2dp gaps make a
                    // 10dp-tall mark on top of the glyph.
                    if (selected && item == AppDestination.Input) {
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(width = 12.dp, height = 2.dp)
                                    .background(ADColors.tabSelectedBlue, CircleShape),
                            )
                            Box(
                                modifier = Modifier
                                    .size(width = 16.dp, height = 2.dp)
                                    .background(ADColors.tabSelectedBlue, CircleShape),
                            )
                            Box(
                                modifier = Modifier
                                    .size(width = 10.dp, height = 2.dp)
                                    .background(ADColors.tabSelectedBlue, CircleShape),
                            )
                        }
                    }
                }
                // Uses the same selected/inactive colours as the icon so both change together.
                Text(
                    text = item.title,
                    color = if (selected) ADColors.tabSelectedBlue else ADColors.navInactive,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
