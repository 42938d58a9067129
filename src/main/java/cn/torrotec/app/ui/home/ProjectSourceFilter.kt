/*
 * Project source filter options, each carrying the Chinese label used as its title.
 */
package cn.torrotec.app.ui.home

internal enum class ProjectSourceFilter(val title: String) {
    Recent("本地项目"),
    Cloud("云端项目"),

}
