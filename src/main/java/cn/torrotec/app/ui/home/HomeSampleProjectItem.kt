/*
 * Sample list item; the "sample:" key prefix keeps it apart from recent-project keys.
 */
package cn.torrotec.app.ui.home

import cn.torrotec.app.data.sample.SampleProjectEntry

internal data class HomeSampleProjectItem(val entry: SampleProjectEntry) : HomeProjectListItem {
    override val key: String = "sample:${entry.fileName}"
}
