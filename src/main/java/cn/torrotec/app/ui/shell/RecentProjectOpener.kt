package cn.torrotec.app.ui.shell

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.sample.SampleProjectEntry
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

// Hands a picked recent project, together with the shell's state holders, to openRecentProject.
internal class RecentProjectOpener(
    private val sampleEntries: List<SampleProjectEntry>,
    private val activeProject: MutableState<ActiveProject?>,
    private val activeBaseline: MutableState<RawProjectFile?>,
    private val pendingProjectReplacement: MutableState<(() -> Unit)?>,
    private val recentStore: RecentProjectStore,
    private val activeScheme: MutableState<AdjustmentScheme>,
    private val activeResult: MutableState<AdjustmentResult?>,
    private val recentProjects: MutableState<List<RecentProjectRecord>>,
    private val selectedDestination: MutableState<AppDestination>,
    private val context: Context,
) : (RecentProjectRecord) -> Unit by { openRecentProject(
    sampleEntries, activeProject, activeBaseline, pendingProjectReplacement, recentStore,
    activeScheme, activeResult, recentProjects, selectedDestination, context, it,
) }
