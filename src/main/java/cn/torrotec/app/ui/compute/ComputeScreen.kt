/*
 * Builds the screen that runs a network adjustment and shows its outcome: a lazy column of an
 * action card, a four-step workflow bar, a quality analysis card and a gross error card.
 * ComputeScreen owns three state holders (a run token, a busy flag and a step index) and hands the
 * same holders to its list items. A change of the token restarts the LaunchedEffect, which calls
 * onCompute and then walks the step index forward on fixed delays. The progress bar reads that
 * index and the busy flag to mark each step done, active, waiting or idle. buildQualityAnalysis
 * turns an AdjustmentResult and AdjustmentScheme into the verdict, metrics, issues and advice that
 * ResultAnalysisCard draws, and the gross error cards filter, sort and cap the records whose level
 * is not 正常.
 */
package cn.torrotec.app.ui.compute

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.core.design.minimumTouchTarget
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.GrossErrorTreatmentRecord
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.RawProjectFile
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Ordered steps drawn by the progress bar, and the list that currentStepIndex indexes into, so its
 * size (4) is the value that means all steps are finished. The first field is the two-digit label
 * shown inside an idle or waiting node.
 */
internal val workflowSteps = listOf(
    WorkflowStepModel("01", "数据检查", "点号、单位、缺测"),
    WorkflowStepModel("02", "近似坐标", "导线与初值生成"),
    WorkflowStepModel("03", "闭合差计算", "角度、坐标、高程"),
    WorkflowStepModel("04", "严密平差", "法方程与精度评定"),
)

/**
 * Hosts the screen state and runs the computation. result only seeds the step index when that
 * state is first remembered. Later changes to result reach the cards through the arguments, not
 * through currentStepIndex.
 */
@Composable
fun ComputeScreen(
    file: RawProjectFile?,
    result: AdjustmentResult?,
    scheme: AdjustmentScheme,
    onCompute: suspend (RawProjectFile) -> Boolean,
    onGrossError: (GrossErrorRecord) -> Unit = {},
    onClear: () -> Unit = {},
    onOpenParameters: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 0, which the effect below treats as "never run". The effect restarts only when
    // this value changes, so each new run needs a new token value.
    val runTokenState = remember { mutableIntStateOf(0) }
    val runToken by runTokenState
    // True from the start of a run until 120 ms after the step index settles. The action card and
    // the progress bar both read it to switch their display.
    val isComputingState = remember { mutableStateOf(false) }
    var isComputing by isComputingState
    // An index past the last step marks every step as finished; -1 means none started.
    val currentStepIndexState = remember { mutableIntStateOf(if (result != null) workflowSteps.size else -1) }
    var currentStepIndex by currentStepIndexState

    // Keyed only on runToken, so file and onCompute are read as they are when the token changes: a
    // new file alone starts nothing. A token change during a run cancels the running coroutine and
    // starts over from step 0.
    LaunchedEffect(runToken) {
        if (runToken == 0) return@LaunchedEffect
        // A null file, or one with no stations and no observations, ends the run before the busy
        // flag is set, so the screen stays exactly as it was.
        val project = file ?: return@LaunchedEffect
        if (!project.hasInputData()) return@LaunchedEffect
        isComputing = true
        currentStepIndex = 0
        // Holds step 0 active for 320 ms before the suspend call, so the first node is seen even
        // when onCompute returns at once.
        delay(320)
        val completed = onCompute(project)
        if (completed) {
            // Steps 1 to 3 are shown only after onCompute has already returned true, so they pace
            // the display and do no work. Their delays sum to 320 + 320 + 420 = 1060 ms, with the
            // last step held longest.
            for (index in 1..workflowSteps.lastIndex) {
                currentStepIndex = index
                delay(if (index == workflowSteps.lastIndex) 420L else 320L)
            }
        }
        // workflowSteps.size marks every step finished. A false return drops back to
        // -1, so no step shows as done.
        currentStepIndex = if (completed) workflowSteps.size else -1
        // Keeps the final step state visible for 120 ms before the busy flag clears and the
        // progress bar switches to its result-based states.
        delay(120)
        isComputing = false
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = ADSpacing.page, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.lg),
    ) {
        // The action item receives the state holders themselves rather than their values, so it
        // shares the run token, busy flag and step index this function's effect uses. The trailing
        // (this) applies what the item call returns to the LazyItemScope.
        item { ComputeActionItem(file, result, scheme, isComputingState, currentStepIndexState, runTokenState)(this) }
        item { WorkflowSectionItem(result, isComputingState, currentStepIndexState)(this) }
        // The analysis and gross error items get plain values only and none of the state holders.
        item { ResultAnalysisItem(result, scheme)(this) }
        item { GrossErrorItem(result, scheme, file, onGrossError, onClear)(this) }
    }
}

/**
 * Runs ComputeScreen again from the arguments a restart lambda captured. The Compose runtime keeps
 * its own change and default flags for this call, so changed and defaults are not read.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun computeScreenWithComposer(
    project: RawProjectFile?,
    result: AdjustmentResult?,
    scheme: AdjustmentScheme,
    onCompute: Function2<*, *, *>,
    onGrossError: Function1<*, *>,
    onClear: Function0<*>,
    onOpenParameters: Function0<*>,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) = (@Composable {
    // Casts the erased lambdas back to ComputeScreen's parameter types. The suspend lambda arrives
    // as a two-argument function because a suspend function takes its continuation as an extra
    // parameter.
    ComputeScreen(
        project,
        result,
        scheme,
        onCompute as suspend (RawProjectFile) -> Boolean,
        onGrossError as (GrossErrorRecord) -> Unit,
        onClear as () -> Unit,
        onOpenParameters as () -> Unit,
        modifier,
    )
} as (Composer, Int) -> Unit)(composer, changedFlags)

// Action card of the compute screen: shows the current computation status,
// the button that starts a local adjustment, and metric tiles for the project.
@Composable
internal fun ComputeActionCard(
    project: RawProjectFile?,
    result: AdjustmentResult?,
    scheme: AdjustmentScheme,
    isComputing: Boolean,
    currentStepTitle: String?,
    onCompute: () -> Unit,
) {
    ADSectionCard {
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null project shows 未选择项目. Long project names are cut to one line.
                Text(project?.projectName ?: "未选择项目", style = MaterialTheme.typography.titleMedium, maxLines = 1)
                Text(
                    when {
                        // Status text priority: a result's message wins even while computing. Next
                        // comes the running step title, falling back to 本地计算 when it is null, then
                        // the no-data hint, then the default line.
                        result != null -> result.message
                        isComputing -> "正在执行：${currentStepTitle ?: "本地计算"}..."
                        // hasInputData is an extension on the nullable type, so a null project
                        // lands here as well.
                        !project.hasInputData() -> "请先在录入页新建或打开项目，再执行本地平差"
                        else -> "当前项目按本地计算参数执行闭合差与平差"
                    },
                    color = ADColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Clicks are disabled while computing or when the project has no stations and no
            // observations. The same condition dims the pill to 48% alpha so the disabled state is
            // visible.
            val ready = project.hasInputData() && !isComputing
            val buttonColor = if (ready) ADColors.primary else ADColors.primary.copy(alpha = 0.48f)
            Row(
                modifier = Modifier
                    .height(52.dp)
                    .minimumTouchTarget()
                    .clip(CircleShape)
                    .background(color = buttonColor)
                    .clickable(enabled = ready, onClick = onCompute)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The spinner replaces the play icon for as long as the busy flag is set, and the
                // label changes with it.
                if (isComputing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = ADColors.surface,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(ADIcons.play, contentDescription = null, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    if (isComputing) "计算中" else "开始平差",
                    color = ADColors.surface,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Before a result exists, the tile shows a prior value with one decimal: 8.0 when no
            // project is open, otherwise scheme.unitWeightError. After a result, it shows
            // result.unitWeight with four decimals, for example 1.23456 prints as 1.2346".
            ADMetricTile(
                label = if (result == null) "验前单位权" else "验后单位权",
                value = if (result != null) "%.4f\"".format(result.unitWeight) else "%.1f\"".format(if (project == null) 8.0 else scheme.unitWeightError),
                modifier = Modifier.weight(1.25f),
            )
            // The known-point count prefers the result's network summary, then the project's own
            // count, then "0".
            ADMetricTile("已知点", result?.networkSummary?.knownPoints?.toString() ?: project?.knownPointCount?.toString() ?: "0")
            ADMetricTile("测站", project?.stations?.size?.toString() ?: "0")
            ADMetricTile("观测", project?.observations?.size?.toString() ?: "0")
        }
    }
}

/**
 * Draws one node per workflow step with a short bar between neighbours. When not computing and a
 * result exists, every node is done whatever currentStep holds; with no result and no run, every
 * node is idle. While computing, nodes before currentStep are done, the node at it is active and
 * later nodes wait. So currentStep = 4 marks all four done and -1 marks all of them waiting.
 */
@Composable
internal fun WorkflowProgressBar(
    result: AdjustmentResult?,
    isComputing: Boolean,
    currentStep: Int
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        workflowSteps.forEachIndexed { index, step ->
            val state = when {
                !isComputing && result != null -> WorkflowState.Done
                isComputing && index < currentStep -> WorkflowState.Done
                isComputing && index == currentStep -> WorkflowState.Active
                isComputing -> WorkflowState.Waiting
                else -> WorkflowState.Idle
            }

            WorkflowNode(
                step = step,
                state = state
            )

            // Connector between consecutive steps
            if (index != workflowSteps.lastIndex) {
                // Each connector takes the state of the node to its left, so it turns green once
                // that step is done. For example, with currentStep = 2 while computing, the
                // connectors after steps 0 and 1 are green and the last one is grey.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .width(18.dp)
                        .height(4.dp)
                        .background(
                            color = if (state == WorkflowState.Done) ADColors.success else ADColors.stroke,
                            shape = CircleShape
                        )
                )
            }
        }
    }
}

/**
 * The RowScope receiver lets each node take an equal weight of the row, so the four nodes share
 * the width left over after the fixed 18 dp connectors.
 */
@Composable
private fun RowScope.WorkflowNode(
    step: WorkflowStepModel,
    state: WorkflowState
) {
    val done = state == WorkflowState.Done
    val active = state == WorkflowState.Active

    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Done nodes are filled with the success colour and active ones with the primary colour.
        // Waiting and idle nodes get a light fill plus a 1 dp stroke, which done and active nodes
        // drop.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(
                    color = when {
                        done -> ADColors.success
                        active -> ADColors.primary
                        else -> Color(0xFFE9EEF5)
                    },
                    shape = CircleShape
                )
                .border(
                    width = if (!done && !active) 1.dp else 0.dp,
                    color = if (!done && !active) ADColors.stroke else Color.Transparent,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The circle's content follows the same split: a check mark, a small spinner, or the
            // step's two-digit label.
            when {
                done -> Icon(
                    imageVector = ADIcons.check,
                    contentDescription = null,
                    tint = ADColors.surface
                )
                active -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = ADColors.surface,
                    strokeWidth = 2.dp
                )
                else -> Text(
                    text = step.index,
                    style = MaterialTheme.typography.labelLarge,
                    color = ADColors.textSecondary.copy(alpha = 0.95f)
                )
            }
        }

        Text(
            text = step.title,
            style = MaterialTheme.typography.labelMedium,
            color = ADColors.textPrimary,
            maxLines = 1
        )
        // The status word covers all four states, while its colour falls back to the tertiary text
        // colour for both waiting and idle.
        Text(
            text = when (state) {
                WorkflowState.Done -> "完成"
                WorkflowState.Active -> "进行中"
                WorkflowState.Waiting -> "等待"
                WorkflowState.Idle -> "待开始"
            },
            style = MaterialTheme.typography.labelMedium,
            color = when {
                done -> ADColors.success
                active -> ADColors.primary
                else -> ADColors.textTertiary
            },
            maxLines = 1
        )
    }
}

// Result analysis card: shows the quality analysis of an adjustment, with icon, title,
// conclusion, metrics, deviation items and advice.
@Composable
internal fun ResultAnalysisCard(result: AdjustmentResult?, scheme: AdjustmentScheme) {
    ADSectionCard("平差结果分析") {
        if (result == null) {
            ComputeEmptyState(ADIcons.chart, "完成平差后显示等级符合性分析")
            return@ADSectionCard
        }
        // The analysis is rebuilt each time this block runs. buildQualityAnalysis is a plain
        // function and keeps no cache.
        val analysis = buildQualityAnalysis(result, scheme)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(ADSpacing.md)) {
            ADIconBox(analysis.icon, Modifier.size(42.dp), analysis.color, analysis.backgroundColor)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(analysis.title, style = MaterialTheme.typography.titleMedium)
                Text(analysis.conclusion, color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            ADStatusPill(analysis.status, analysis.tone)
        }
        // Metrics are laid out two per row. The planar list has 8 entries and fills 4 rows. The
        // leveling list has 5 entries, so its last row holds one tile beside a weighted spacer.
        analysis.metrics.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                row.forEach { metric ->
                    ADMetricTile(metric.first, metric.second)
                }
                // Keep a lone tile at half width
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
            Text("偏差项", color = ADColors.textSecondary, style = MaterialTheme.typography.labelLarge)
            // issues was already capped at five in buildQualityAnalysis, so at most five rows
            // appear here.
            if (analysis.issues.isEmpty()) Text(
                "未发现超过当前等级要求的关键指标。",
                Modifier.fillMaxWidth()
                    .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = ADColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            ) else analysis.issues.forEach { AdjustmentAnalysisIssueRow(it) }
        }
        // The advice sits on an 8% tint of the verdict accent, so its background follows the red,
        // orange or green verdict.
        Text(
            analysis.advice,
            Modifier.fillMaxWidth()
                .background(analysis.color.copy(alpha = 0.08f), RoundedCornerShape(ADRadius.md))
                .padding(ADSpacing.md),
            color = ADColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Summarises gross error detection for one result: the overall check, the number of suspects, the
 * disabled count supplied by the caller, the treatment log and up to eight suspect rows. Each row
 * forwards its disable action to onDisableGrossObservation. Restoring disabled observations goes
 * to onRestoreDisabledObservations.
 */
@Composable
internal fun GrossErrorDetectionCard(result: AdjustmentResult?, scheme: AdjustmentScheme, disabledObservationCount: Int, treatments: List<GrossErrorTreatmentRecord>, onDisableGrossObservation: (GrossErrorRecord) -> Unit, onRestoreDisabledObservations: () -> Unit) {
    // Every record not rated "正常", largest absolute standardized residual first
    val gross = result?.grossErrorRecords.orEmpty().filter { it.level.title != "正常" }
        .sortedByDescending { abs(it.standardizedResidual) }
    ADSectionCard("粗差探测") {
        // gross is computed before this check; orEmpty() keeps it an empty list when result is
        // null.
        if (result == null) {
            ComputeEmptyState(ADIcons.waveform, "完成平差后显示粗差探测")
            return@ADSectionCard
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm), verticalAlignment = Alignment.Top) {
            // The check passes only when no record has a level other than 正常. For example, records
            // rated 正常, 可疑 and 高度可疑 give 需复核 with 2 suspect observations.
            ADMetricTile("整体检验", if (gross.isEmpty()) "通过" else "需复核")
            ADMetricTile("可疑观测", gross.size.toString())
            ADMetricTile("已禁用", disabledObservationCount.toString())
            // The maximum is taken over all records, including normal ones, so a value can show
            // even when the check passes. With no records at all the tile shows "-".
            ADMetricTile("最大标准残差", result.grossErrorRecords.maxOfOrNull { abs(it.standardizedResidual) }?.let { String.format("%.2f", it) } ?: "-")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            ADStatusPill(if (gross.isEmpty()) "通过" else "需复核", if (gross.isEmpty()) ADPillTone.Green else ADPillTone.Orange)
            // The ratio divides the result's unit weight by the expected prior unit weight,
            // floored at 0.001 so a zero prior cannot divide by zero. For example, 1.8 over 1.2
            // prints 1.50.
            Text("Baarda 数据探测：后验/验前单位权 = ${String.format("%.2f", result.unitWeight / max(scheme.expectedPriorUnitWeight, 0.001))}，自由度 ${result.networkSummary.redundancy}。按标准化残差和冗余度综合定位可疑观测。", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            // The restore button appears only after at least one observation has been disabled.
            if (disabledObservationCount > 0) {
                TextButton(onClick = onRestoreDisabledObservations) {
                    Icon(ADIcons.reset, contentDescription = null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.size(5.dp))
                    Text("恢复")
                }
            }
        }
        if (treatments.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ADColors.primary.copy(alpha = 0.07f), RoundedCornerShape(ADRadius.md))
                    .padding(ADSpacing.md),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("粗差处理记录", style = MaterialTheme.typography.labelLarge, color = ADColors.textPrimary)
                // Only the first four treatments are listed, in list order. For example, 6
                // treatments print 4 lines followed by 另有 2 条禁用观测.
                treatments.take(4).forEach { item ->
                    Text("${item.type} ${item.station} -> ${item.target}：${item.note}", style = MaterialTheme.typography.bodySmall, color = ADColors.textSecondary)
                }
                if (treatments.size > 4) Text("另有 ${treatments.size - 4} 条禁用观测。", style = MaterialTheme.typography.bodySmall, color = ADColors.textSecondary)
            }
        }
        if (gross.isEmpty()) {
            Text("未发现可探测观测残差", modifier = Modifier.fillMaxWidth().background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md)).padding(ADSpacing.md), color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        } else {
            // At most eight suspect rows are shown, largest absolute standardized residual first.
            // For example, 11 suspects show 8 rows with 7 dividers, then a note naming the other
            // 3.
            val visibleGross = gross.take(8)
            visibleGross.forEachIndexed { index, record ->
                GrossErrorObservationRow(record, onDisableGrossObservation)
                if (index < visibleGross.lastIndex) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(ADColors.stroke.copy(alpha = 0.82f)))
                }
            }
            if (gross.size > visibleGross.size) {
                Text("还有 ${gross.size - visibleGross.size} 条可疑观测，已按标准化残差由大到小排序。", style = MaterialTheme.typography.bodySmall, color = ADColors.textSecondary)
            }
        }
    }
}

/**
 * A compact, row-shaped alternative to ComputeEmptyState: a small primary-tinted icon beside the
 * message on a muted rounded background.
 */
@Composable
private fun ComputeInlineEmptyState(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
            .padding(ADSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)
    ) {
        Icon(icon, contentDescription = null, tint = ADColors.primary, modifier = Modifier.size(16.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = ADColors.textSecondary)
    }
}

/**
 * Lays out one suspect as a table row. Fixed 150 dp and 175 dp columns hold the level and the
 * observation, and weighted columns hold the residual and the advice, so consecutive rows line up.
 */
@Composable
private fun GrossErrorObservationRow(record: GrossErrorRecord, onDisableGrossObservation: (GrossErrorRecord) -> Unit) {
    // Level titles map to a tone and dot colour: 高度可疑 gives red and danger, 可疑 gives orange and
    // warning, and any other title gives blue and primary.
    val strong = record.level.title == "高度可疑"
    val soft = record.level.title == "可疑"
    val tone = when {
        strong -> ADPillTone.Red
        soft -> ADPillTone.Orange
        else -> ADPillTone.Blue
    }
    val dotColor = when {
        strong -> ADColors.danger
        soft -> ADColors.warning
        else -> ADColors.primary
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Box(Modifier.width(150.dp).padding(end = ADSpacing.sm), contentAlignment = Alignment.CenterStart) {
            ADStatusPill(record.level.title, tone)
        }
        Box(Modifier.width(175.dp).padding(end = ADSpacing.sm), contentAlignment = Alignment.CenterStart) {
            Text(
                "${record.kind.title} ${record.station}->${record.target}",
                style = MaterialTheme.typography.bodySmall,
                color = ADColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(Modifier.weight(0.8f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(Modifier.width(6.dp).height(6.dp).background(dotColor, CircleShape))
            // The standardized residual keeps its sign and two decimals and is drawn in the dot
            // colour.
            Text("%.2f".format(record.standardizedResidual), style = MaterialTheme.typography.bodyMedium, color = dotColor)
        }
        Box(Modifier.weight(0.75f), contentAlignment = Alignment.CenterStart) {
            Text(grossErrorAdvice(record), color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The disable button is enabled only when the observation kind title contains 角 or 方向.
        // Other kinds still show the button, disabled.
        TextButton(onClick = { onDisableGrossObservation(record) }, enabled = record.kind.title.contains("角") || record.kind.title.contains("方向")) { Text("禁用") }
    }
}

// Empty-state composable: draws a centred column with an icon above a line of text.

@Composable
private fun ComputeEmptyState(
    vector: ImageVector,
    text: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 34.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The message is capped at two lines. Icon and text both use the tertiary colour so the
        // placeholder reads as inactive.
        Icon(vector, contentDescription = null, tint = ADColors.textTertiary, modifier = Modifier.size(68.dp))
        Text(text, color = ADColors.textTertiary, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * An expanded card for one suspect: a title and the estimated gross error, six statistics in two
 * rows of three, the advice line, and a 查看 button that hands the record to onSelect. Any level
 * other than 高度可疑 uses the warning palette and the orange pill, a normal level included.
 */
@Composable
private fun GrossErrorObservationCard(record: GrossErrorRecord, onSelect: (GrossErrorRecord) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
            .padding(ADSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.sm)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.md)
        ) {
            // Highly suspicious observations are shown in the danger palette, others as warnings
            ADIconBox(
                ADIcons.gpsFixed,
                Modifier.size(34.dp),
                if (record.level.title == "高度可疑") ADColors.danger else ADColors.warning,
                if (record.level.title == "高度可疑") ADColors.dangerSoft else ADColors.warningSoft
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = grossErrorTitle(record),
                    color = ADColors.textPrimary,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = "估计粗差 " + "%.2f".format(record.estimatedGrossError) + record.residualUnit,
                    color = ADColors.textSecondary,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            ADStatusPill(
                record.level.title,
                if (record.level.title == "高度可疑") ADPillTone.Red else ADPillTone.Orange
            )
        }
        listOf(
            listOf(
                "残差" to "%.2f%s".format(record.residual, record.residualUnit),
                "标准残差" to "%.2f".format(record.standardizedResidual),
                "冗余度" to "%.2f".format(record.redundancy)
            ),
            listOf(
                "Pope τ" to "%.2f".format(record.popeTau),
                "MDB" to "%.2f%s".format(record.mdb, record.residualUnit),
                "鲁棒权" to "%.2f".format(record.robustWeightFactor)
            )
        ).forEach { metrics ->
            Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                metrics.forEach { (label, value) ->
                    ADMetricTile(label, value)
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)
        ) {
            Text(
                text = grossErrorAdvice(record),
                modifier = Modifier.weight(1f),
                color = ADColors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = { onSelect(record) }) {
                Text("查看")
            }
        }
    }
}

/**
 * Derives the verdict from issues gathered in a fixed order: unit weight ratio, planar relative
 * precision (non-leveling methods only), closure limits, then gross error counts. Any Danger issue
 * makes the verdict red with 不满足; otherwise any Warning makes it orange with 需复核; otherwise it is
 * green with 满足. The severity test runs over all issues before the list is cut to five.
 */
internal fun buildQualityAnalysis(result: AdjustmentResult, scheme: AdjustmentScheme): QualityAnalysis {
    val leveling = result.method == NetworkMethod.Leveling
    val grade = if (leveling) {
        scheme.levelingGradeLabel
    } else {
        scheme.planarGradeLabel
    }
    // Leveling compares against scheme.levelingDetectionSigma and other methods against
    // scheme.expectedPriorUnitWeight. The same value divides the sigma ratio and fills the prior
    // or reference metric row.
    val detection = if (leveling) {
        scheme.levelingDetectionSigma
    } else {
        scheme.expectedPriorUnitWeight
    }
    val planarLimit = planarRelativePrecisionLimit(scheme.planarGrade)
    // A zero denominator, meaning no positive record, becomes null so that case is reported as
    // missing statistics instead of being compared with the limit.
    val weakestPlanar = weakestRelativeDenominator(result).takeIf { it > 0 }
    val scaleError = result.networkSummary.maxScaleError.takeIf { it > 0.0 }
    // The divisor is floored at 0.001 so a zero reference cannot divide by zero. For example,
    // postMu 1.8 and detection 1.2 give a ratio of 1.50.
    val sigmaRatio = result.networkSummary.postMu / max(detection, 0.001)
    val issues = mutableListOf<QualityIssue>()

    fun add(title: String, detail: String, icon: ImageVector, severity: QualitySeverity) {
        issues += QualityIssue(title, detail, icon, severity)
    }

    // A ratio above 1.20 raises an issue, and above 1.50 it becomes Danger. A ratio of exactly
    // 1.50 stays Warning; 1.51 is Danger.
    if (sigmaRatio > 1.20) {
        add(
            title = "单位权中误差偏大",
            detail = "后验单位权 ${"%.2f".format(result.networkSummary.postMu)}，验前/等级参考 ${"%.2f".format(detection)}，比值 ${"%.2f".format(sigmaRatio)}。",
            icon = ADIcons.scope,
            severity = if (sigmaRatio > 1.50) QualitySeverity.Danger else QualitySeverity.Warning,
        )
    }
    // Runs only for non-leveling results whose grade has a known limit. For example, grade P2
    // requires 1/35000; a weakest precision of 1/20000 is below it and adds a Danger issue.
    if (!leveling && planarLimit != null) {
        if (weakestPlanar == null) {
            add(
                title = "相对精度未形成有效统计",
                detail = "当前结果没有可用于等级判定的最弱边相对精度，建议检查观测边和点位误差输出。",
                icon = ADIcons.arrowForward,
                severity = QualitySeverity.Warning,
            )
        } else if (weakestPlanar < planarLimit) {
            add(
                title = "最弱相对精度未满足等级",
                detail = "当前最弱相对精度 1/$weakestPlanar，${grade} 参考要求不低于 1/$planarLimit。",
                icon = ADIcons.arrowForward,
                severity = QualitySeverity.Danger,
            )
        }
    }
    // Closure issues come third in the list and are all Danger, so a single exceeded closure
    // already makes the verdict red.
    issues += closureDeviationIssues(result)
    val suspects = result.grossErrorRecords
    // Both counts come from all gross error records. Any 高度可疑 record decides the title and the
    // Danger severity, and the 可疑 count is reported only when no 高度可疑 record exists.
    val danger = suspects.count { it.level.title == "高度可疑" }
    val warning = suspects.count { it.level.title == "可疑" }
    if (danger > 0 || warning > 0) {
        add(
            title = if (danger > 0) "存在高度可疑观测" else "存在可疑观测",
            detail = if (danger > 0) {
                "粗差探测发现 $danger 条高度可疑观测，建议优先复核后重新平差。"
            } else {
                "粗差探测发现 $warning 条可疑观测，可结合残差和外业记录复核。"
            },
            icon = ADIcons.warning,
            severity = if (danger > 0) QualitySeverity.Danger else QualitySeverity.Warning,
        )
    }
    val hasDanger = issues.any { it.severity == QualitySeverity.Danger }
    val hasWarning = issues.any { it.severity == QualitySeverity.Warning }
    val verdictTone = when {
        hasDanger -> ADPillTone.Red
        hasWarning -> ADPillTone.Orange
        else -> ADPillTone.Green
    }
    val icon = when {
        hasDanger -> ADIcons.filledClose
        hasWarning -> ADIcons.warning
        else -> ADIcons.checkCircle
    }
    val accent = when {
        hasDanger -> ADColors.danger
        hasWarning -> ADColors.warning
        else -> ADColors.success
    }
    val bg = when {
        hasDanger -> ADColors.dangerSoft
        hasWarning -> ADColors.warningSoft
        else -> ADColors.successSoft
    }
    val title = when {
        hasDanger -> "$grade 等级符合性不足"
        hasWarning -> "$grade 等级基本可用"
        else -> "满足 $grade 精度要求"
    }
    val badge = when {
        hasDanger -> "不满足"
        hasWarning -> "需复核"
        else -> "满足"
    }
    val fallbackSummary = when {
        hasDanger -> "当前平差结果存在超过等级要求的关键指标，需要复核观测和参数后重新计算。"
        hasWarning -> "主要等级指标未出现严重超限，但存在需要人工确认的边界项或可疑观测。"
        else -> "当前项目的单位权、闭合差和主要精度统计满足已设置控制网等级要求。"
    }
    val advice = when {
        hasDanger -> "建议先处理红色偏差项，优先检查点号、单位、粗差观测和控制点约束；修正后重新执行平差并再次查看本卡片。"
        hasWarning -> "建议结合闭合差、粗差探测和外业记录复核黄色偏差项；确认无误后可采用结果，重要工程建议补测或提高冗余度。"
        else -> "结果可进入成果整理流程；若用于正式提交，建议同时核对报告中的观测残差、控制点来源和外业记录。"
    }
    // The base list has five rows: grade, posterior sigma, prior sigma, maximum and average point
    // error. The sigma unit is mm for leveling and arc seconds otherwise.
    val metrics = mutableListOf(
        "控制网等级" to grade,
        "验后单位权中误差" to "%.2f%s".format(result.networkSummary.postMu, if (leveling) "mm" else "\""),
        "验前单位权中误差" to "%.2f%s".format(detection, if (!leveling) "\"" else "mm"),
        "最大点位误差" to "%.4fm".format(result.networkSummary.maxPointError),
        "平均点位误差" to "%.4fm".format(result.networkSummary.avgPointError),
    )
    if (leveling) {
        // Leveling replaces the prior sigma and max point error rows with the grade reference and sigma ratio.
        metrics[2] = "等级参考" to "%.2fmm".format(detection)
        metrics[3] = "单位权比" to "%.2f".format(sigmaRatio)
    } else {
        // Planar results gain three rows, giving eight in all. A missing weakest precision or
        // scale error prints "-", and a grade with no known limit prints 自定义.
        metrics += "最弱相对精度" to (weakestPlanar?.let { "1/$it" } ?: "-")
        metrics += "等级参考" to (planarLimit?.let { "1/$it" } ?: "自定义")
        metrics += "边长比例误差" to (scaleError?.let { "%.4f ppm".format(it) } ?: "-")
    }

    // The first argument is true only when no issue is Danger or Warning. issues.take(5) keeps the
    // first five in insertion order, so gross error issues are the ones dropped when the earlier
    // checks already produced five.
    return QualityAnalysis(
        !(hasDanger || hasWarning),
        badge,
        verdictTone,
        icon,
        accent,
        bg,
        title,
        fallbackSummary,
        metrics,
        issues.take(5),
        advice,
    )
}

/**
 * Maps the normalized planar grade to the minimum accepted denominator of the weakest relative
 * precision. P0 and P1 share 55000. P7 and any unmatched code give null, which
 * buildQualityAnalysis treats as a custom grade and skips the precision check.
 */
private fun planarRelativePrecisionLimit(planarGrade: String): Int? =
    when (AdjustmentScheme.normalizedPlanarGrade(planarGrade)) {
        "P0", "P1" -> 55000
        "P2" -> 35000
        "P3" -> 15000
        "P4" -> 10000
        "P5" -> 5000
        "P6" -> 2000
        "P8" -> 100000
        else -> null
    }

// Smallest positive relative precision denominator among the point error records, or 0 if none.
private fun weakestRelativeDenominator(result: AdjustmentResult): Int =
    result.pointErrorRecords
        .map { it.relativeDenominator }
        .filter { it > 0 }
        .minOrNull() ?: 0

// Angle closure is checked first; the height closure is only reported when the angle closure is within limit.
private fun closureDeviationIssues(result: AdjustmentResult): List<QualityIssue> {
    // Each record yields at most one issue, and records whose closures are null or within the
    // limit yield none. Both closures are compared with the same record.limit, and the messages
    // print it in seconds for angles and in mm for heights. For example, an angle closure of 12.5
    // with a limit of 10 gives the angle issue alone, even if hClosure also exceeds the limit.
    return result.closureRecords.mapNotNull { record ->
        val angleClosure = record.angleClosure
        val hClosure = record.hClosure
        when {
            angleClosure != null && abs(angleClosure) > record.limit -> QualityIssue(
                title = "角度闭合差超限",
                detail = "${record.points} 闭合差 ${"%.2f".format(angleClosure)}″，限差 ${"%.2f".format(record.limit)}″。",
                icon = ADIcons.closureRoute,
                severity = QualitySeverity.Danger
            )

            hClosure != null && abs(hClosure) > record.limit -> QualityIssue(
                title = "高程闭合差超限",
                detail = "${record.points} 闭合差 ${"%.2f".format(hClosure)}mm，限差 ${"%.2f".format(record.limit)}mm。",
                icon = ADIcons.arrowDown,
                severity = QualitySeverity.Danger
            )

            else -> null
        }
    }
}

/**
 * Same text as the observation row label, but with spaces around the arrow.
 */
private fun grossErrorTitle(record: GrossErrorRecord): String =
    "${record.kind.title} ${record.station} -> ${record.target}"

/**
 * Any level title other than the two suspect levels falls through to the no-detectable-residual
 * text.
 */
private fun grossErrorAdvice(record: GrossErrorRecord): String =
    when (record.level.title) {
        "高度可疑" -> "建议优先复核该观测，按最大标准化残差原则一次处理一条并重新平差。"
        "可疑" -> "建议结合闭合差路线、残差表和外业记录复核该观测。"
        else -> "未发现可探测观测残差。"
    }

// True when the project file has at least one station or one observation.
private fun RawProjectFile?.hasInputData(): Boolean {
    return this != null &&
        (stations.isNotEmpty() || observations.isNotEmpty())
}

/**
 * Renders one QualityIssue: its icon on a 12% tint of issue.color, with the title and detail
 * beside it. The detail text has no line cap, so long messages wrap.
 */
@Composable
private fun AdjustmentAnalysisIssueRow(issue: QualityIssue) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(issue.color.copy(alpha = .12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(issue.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = issue.color)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(issue.title, style = MaterialTheme.typography.labelLarge, color = ADColors.textPrimary)
            Text(
                text = issue.detail,
                style = MaterialTheme.typography.bodySmall,
                color = ADColors.textSecondary,
            )
        }
    }
}
