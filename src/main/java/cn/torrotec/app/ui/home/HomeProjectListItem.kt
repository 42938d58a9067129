package cn.torrotec.app.ui.home

/**
 * 首页项目列表中的条目。
 */
internal interface HomeProjectListItem {
    /** 列表条目的唯一键。 */
    val key: String
}
