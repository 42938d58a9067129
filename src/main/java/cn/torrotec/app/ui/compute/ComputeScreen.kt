package cn.torrotec.app.ui.compute

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADThemes
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.RawProjectFile
import kotlinx.coroutines.delay

private val workflowSteps = listOf(
    WorkflowStepModel("01", "数据检查", "点号、单位、缺测"),
    WorkflowStepModel("02", "近似坐标", "导线与初值生成"),
    WorkflowStepModel("03", "闭合差计算", "角度、坐标、高程"),
    WorkflowStepModel("04", "严密平差", "法方程与精度评定"),
)

@Composable
fun ComputeScreen(
    file: RawProjectFile?,
    result: AdjustmentResult?,
    scheme: AdjustmentScheme,
    onCompute: suspend (RawProjectFile?) -> Boolean,
    onGrossError: (GrossErrorRecord) -> Unit = {},
    onClear: () -> Unit = {},
    onOpenParameters: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each tap increments this key, so LaunchedEffect cancels any running pass and starts a new
    // one. Zero is reserved for "never tapped".
    var runToken by remember { mutableIntStateOf(0) }
    var isComputing by remember { mutableStateOf(false) }
    // An index past the last step marks every step as finished; -1 means none started.
    var currentStepIndex by remember { mutableIntStateOf(if (result != null) 4 else -1) }

    LaunchedEffect(runToken) {
        // Skips the launch that happens on first composition, so entering the screen never starts
        // a computation.
        if (runToken == 0) return@LaunchedEffect
        // The file is read when the effect starts. A file swapped in during the run does not
        // affect this pass.
        val project = file ?: return@LaunchedEffect
        if (!hasInputData(project)) return@LaunchedEffect
        isComputing = true
        currentStepIndex = 0
        delay(320)
        // Only step 0 is shown while the real work runs. Steps 1..3 are stepped through
        // afterwards, purely for display.
        val completed = onCompute(project)
        if (completed) {
            // On success the display takes about 320 ms before the work, then 320 + 320 + 420 ms
            // for steps 02–04, plus 120 ms before the button re-enables.
            for (index in 1..workflowSteps.lastIndex) {
                currentStepIndex = index
                delay(if (index == workflowSteps.lastIndex) 420L else 320L)
            }
        }
        // 4 is workflowSteps.size, which marks every step finished. A false return drops back to
        // -1, so no step shows as done.
        currentStepIndex = if (completed) 4 else -1
        delay(120)
        isComputing = false
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = ADSpacing.page, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.lg),
    ) {
        item {
            val colors = ADThemes.colors
            ADPanel(
                title = "配置概览",
            ) {
                Spacer(modifier = Modifier.height(ADSpacing.md))
                SchemeOverview(
                    scheme = scheme,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(18.dp))
                Text(
                    text = when {
                        isComputing -> "计算中"
                        result != null -> "准备就绪"
                        // A file with input data but no result shows the same heading as a
                        // finished result. Only the detail text below tells them apart.
                        file != null && hasInputData(file) -> "准备就绪"
                        else -> "数据未导入"
                    },
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.W700,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = when {
                        isComputing -> "正在执行平差流程..."
                        result != null -> "已完成计算，可进入结果页查看。"
                        file != null && hasInputData(file) -> "输入数据已就绪，点击开始计算。"
                        else -> "请先在数据页导入观测数据文件。"
                    },
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )
                Spacer(modifier = Modifier.height(22.dp))
                ADPrimaryButton(
                    text = when {
                        isComputing -> "计算中..."
                        result != null -> "重新执行"
                        else -> "执行计算"
                    },
                    onClick = { runToken += 1 },
                    enabled = !isComputing && file != null && hasInputData(file),
                    modifier = Modifier.fillMaxWidth(),
                    leadingContent = {
                        Icon(Icons.Outlined.PlayArrow, null, tint = Color.White, modifier = Modifier.size(18.dp))
                    },
                )
            }
        }

        item {
            ADPanel(title = "计算流程") {
                Spacer(modifier = Modifier.height(16.dp))
                WorkflowStepsList(
                    steps = workflowSteps,
                    runState = when {
                        // Running is checked first, so a rerun over an existing result shows
                        // progress rather than Success.
                        isComputing -> ComputeRunState.Running
                        result != null -> ComputeRunState.Success
                        else -> ComputeRunState.Idle
                    },
                    currentIndex = currentStepIndex,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        item {
            ADPanel(title = "当前结果") {
                Spacer(modifier = Modifier.height(16.dp))
                MetricRowsCard(
                    rows = listOf(
                        MetricRowData("状态", if (result != null) "计算成功" else "未计算"),
                        MetricRowData("最近结果", if (result != null) "生成" else "暂无结果"),
                        MetricRowData("假设单位权中误差", if (result != null) "±%.2f\"".format(result.unitWeightError) else "未计算"),
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        item {
            val colors = ADThemes.colors
            ADPanel(title = "异常提醒") {
                Spacer(modifier = Modifier.height(14.dp))
                if (result != null) {
                    // Strips the table title and drops blank lines and the column header row
                    // beginning with "点对", leaving one entry per observation row.
                    val data = result.importErrorTable
                        .removePrefix("表21-1  观测值改正数及粗差检验\n")
                        .lineSequence()
                        .filter { it.isNotBlank() && !it.startsWith("点对") }
                        .toList()
                    if (data.isNotEmpty()) {
                        val items = data.map { line ->
                            val tag = when {
                                // A row containing both "超限" and "±" gets two tags. This branch
                                // must stay ahead of the plain "超限" check, or the 粗差 tag is never
                                // added.
                                line.contains("超限") && "±" in line ->
                                    listOf(cn.torrotec.app.ui.shell.AlertTag("超限", colors.danger), cn.torrotec.app.ui.shell.AlertTag("粗差", colors.warning))
                                line.contains("超限") -> listOf(cn.torrotec.app.ui.shell.AlertTag("超限", colors.danger))
                                else -> listOf(cn.torrotec.app.ui.shell.AlertTag("正常", colors.success))
                            }
                            cn.torrotec.app.ui.shell.AlertItem(line, tag)
                        }
                        // Only rows tagged 超限 produce a record. Taps on 正常 rows are ignored.
                        AlertsPanel(items = items, onTagClick = { item ->
                            if (item.tags.any { it.label == "超限" }) {
                                // Expects fields split by single spaces: field 0 is the
                                // observation id, and fields 2 and 3 fill the two deviations.
                                // Missing fields become empty strings, and consecutive spaces
                                // yield empty fields that shift these positions.
                                val obsId = item.text.split(" ").firstOrNull().orEmpty()
                                onGrossError(
                                    cn.torrotec.app.domain.model.GrossErrorRecord(
                                        observationId = obsId,
                                        elementText = obsId,
                                        previousEstimate = "—",
                                        adjustedEstimate = "—",
                                        previousDeviation = item.text.split(" ").getOrNull(2).orEmpty(),
                                        adjustedDeviation = item.text.split(" ").getOrNull(3).orEmpty(),
                                        accepted = "剔除",
                                    ),
                                )
                            }
                        })
                        Spacer(modifier = Modifier.height(14.dp))
                        ADOutlineButton(
                            text = "清除此次粗差检查",
                            onClick = onClear,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Text(
                            text = "本次平差全部观测值均在限差内，无粗差。",
                            color = colors.text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.W500,
                        )
                    }
                } else {
                    Text(
                        text = "请先导入数据并执行计算，系统将自动进行粗差检验。",
                        color = colors.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.W500,
                    )
                }
            }
        }
    }
}
