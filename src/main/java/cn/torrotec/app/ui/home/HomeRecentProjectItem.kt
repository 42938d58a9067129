/*
 * Wraps a recent record as a list item; the "recent:" prefix keeps its key apart from sample keys.
 */
package cn.torrotec.app.ui.home

import cn.torrotec.app.data.file.RecentProjectRecord

internal data class HomeRecentProjectItem(val record: RecentProjectRecord) : HomeProjectListItem {
    override val key: String = "recent:${record.uri}"
}
