package cn.torrotec.app.ui.shell

import cn.torrotec.app.domain.model.RawProjectFile

// 当前加载的工程：文件名 + 原始工程 + 是否为示例。
internal data class ActiveProject(
    val fileName: String,
    val project: RawProjectFile,
    val isSample: Boolean
)
