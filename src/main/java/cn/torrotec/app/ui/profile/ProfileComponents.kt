/*
 * Builds the composable pieces of the profile area: the header with its settings menu, the user
 * and settings cards, the about and change-password bodies, the file tabs and rows, and the
 * rename, delete and sync-confirmation dialogs. Every piece reports user choices only through the
 * lambdas it receives. It keeps nothing beyond small remembered UI state such as menu expansion or
 * form fields, so navigation, networking and file work stay with the caller. The three
 * composer-taking overloads at the top let a caller that holds a Composer render the header and
 * cards. Each one wraps the normal call in a composable lambda and invokes it with that composer.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADChoiceChip
import cn.torrotec.app.core.design.ADCircleIconButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADFormTextField
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADPageHeader
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADPrimaryButton
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSegmentedControl
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.data.file.ExportedResultFile
import cn.torrotec.app.data.remote.CloudProjectDto

// The lowered items (ProfileHeaderItem, UserCardItem, SettingsCardItem) call these cards with an
// explicit composer; each overload runs the composable through a composable lambda.

@Suppress("UNCHECKED_CAST")
@JvmName("profileHeaderWithComposer")
internal fun ProfileHeader(
    settingsMenuExpanded: Boolean,
    onSettingsMenuExpandedChange: (Boolean) -> Unit,
    onOpenAuth: () -> Unit,
    onOpenRegister: () -> Unit,
    onLogout: () -> Unit,
    onOpenAccountSettings: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenAbout: () -> Unit,
    isLoggedIn: Boolean,
    composer: Composer,
    changed: Int,
) = (@Composable {
    // The lambda is cast to (Composer, Int) -> Unit and called with the given composer, so the
    // header is emitted into that caller's composition. The call inside has no composer arguments,
    // so it resolves to the @Composable overload below.
    ProfileHeader(
        settingsMenuExpanded, onSettingsMenuExpandedChange, onOpenAuth, onOpenRegister, onLogout,
        onOpenAccountSettings, onOpenFeedback, onOpenAbout, isLoggedIn,
    )
} as (Composer, Int) -> Unit)(composer, 0)

/**
 * Same wrapping as for the header: the user card is composed into the caller's composer through a
 * cast composable lambda.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("userCardWithComposer")
internal fun UserCard(state: ProfileUserState, onClick: () -> Unit, composer: Composer, changed: Int) =
    (@Composable { UserCard(state, onClick) } as (Composer, Int) -> Unit)(composer, 0)

@Suppress("UNCHECKED_CAST")
@JvmName("settingsCardWithComposer")
internal fun SettingsCard(
    isLoggedIn: Boolean,
    canOpenBilling: Boolean,
    onOpenLocalData: () -> Unit,
    onOpenCloudData: () -> Unit,
    onOpenParameters: () -> Unit,
    onOpenBilling: () -> Unit,
    onOpenAbout: () -> Unit,
    composer: Composer,
    changed: Int,
) = (@Composable {
    SettingsCard(isLoggedIn, canOpenBilling, onOpenLocalData, onOpenCloudData, onOpenParameters, onOpenBilling, onOpenAbout)
} as (Composer, Int) -> Unit)(composer, 0)

/**
 * The menu's open state is hoisted. The header only asks for changes through
 * onSettingsMenuExpandedChange and renders whatever settingsMenuExpanded says.
 */
@Composable
internal fun ProfileHeader(
    settingsMenuExpanded: Boolean,
    onSettingsMenuExpandedChange: (Boolean) -> Unit,
    onOpenAuth: () -> Unit,
    onOpenRegister: () -> Unit,
    onLogout: () -> Unit,
    onOpenAccountSettings: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenAbout: () -> Unit,
    isLoggedIn: Boolean,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight(1f) title takes all free width, which pushes the settings button to the end
        // of the row.
        Text(
            "个人中心",
            modifier = Modifier.weight(1f),
            color = ADColors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        // The Box makes the settings button the DropdownMenu's anchor, so the menu opens beside
        // it.
        Box {
            ADCircleIconButton(ADIcons.settings, "设置", onClick = { onSettingsMenuExpandedChange(true) })
            // A tap outside or a back press calls onDismissRequest, which only reports false
            // upward. The menu closes once the caller passes false back in.
            DropdownMenu(expanded = settingsMenuExpanded, onDismissRequest = { onSettingsMenuExpandedChange(false) }) {
                // One close callback is shared by every entry, so each item collapses the menu
                // through the same hoisted state.
                val close = { onSettingsMenuExpandedChange(false) }
                ProfileMenuEntry("个人信息", ADIcons.profile, close, onOpenAccountSettings)
                ProfileMenuEntry("问题反馈", ADIcons.feedback, close, onOpenFeedback)
                ProfileMenuEntry("关于", ADIcons.info, close, onOpenAbout)
                // Logged-in users see only 退出登录. Otherwise the menu offers 登录 and 注册, so only one
                // of the two account paths is ever listed.
                if (isLoggedIn) {
                    ProfileMenuEntry("退出登录", ADIcons.logout, close, onLogout)
                } else {
                    ProfileMenuEntry("登录", ADIcons.login, close, onOpenAuth)
                    ProfileMenuEntry("注册", ADIcons.personAdd, close, onOpenRegister)
                }
            }
        }
    }
}

// Every entry closes the menu before its action runs.
@Composable
private fun ProfileMenuEntry(text: String, icon: ImageVector, onClose: () -> Unit, action: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text, color = ADColors.textPrimary) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = ADColors.textSecondary) },
        onClick = {
            onClose()
            action()
        },
    )
}

/**
 * The whole card is clickable and forwards to onClick, so the caller decides what a tap means for
 * the current login state.
 */
@Composable
internal fun UserCard(state: ProfileUserState, onClick: () -> Unit) {
    ADSectionCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            ADIconBox(ADIcons.profile, Modifier.size(52.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ADSpacing.xs)) {
                Text(state.displayName, color = ADColors.textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // When logged out, the second line is a fixed login prompt, whatever contactLine
                // holds.
                Text(
                    if (state.isLoggedIn) state.contactLine else "点击登录，使用云端同步和套餐",
                    color = ADColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The pill is neutral only when plan is exactly the string free. Any other value,
            // including a different casing, gets the blue tone.
            ADStatusPill(state.planLabel, if (state.plan == "free") ADPillTone.Neutral else ADPillTone.Blue)
        }
        // Two tiles sit side by side: the monthly calculation figure, and a period tile whose
        // label and text both come from the state.
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
            ADMetricTile("本月计算", state.remainingText)
            ADMetricTile(state.planPeriodLabel, state.planPeriodText)
        }
    }
}

/**
 * Local files, cloud files, parameters and about are always listed. The billing row appears only
 * when canOpenBilling is true.
 */
@Composable
internal fun SettingsCard(
    isLoggedIn: Boolean,
    canOpenBilling: Boolean,
    onOpenLocalData: () -> Unit,
    onOpenCloudData: () -> Unit,
    onOpenParameters: () -> Unit,
    onOpenBilling: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    ADSectionCard(title = "设置") {
        SettingsRow(ADIcons.folderOpen, "本地文件管理", "项目文件和导出成果", onOpenLocalData)
        // The cloud row stays clickable when logged out; only its subtitle changes, and the caller
        // deals with the missing login.
        SettingsRow(ADIcons.cloud, "云端文件管理", if (isLoggedIn) "上传、下载和双向同步" else "登录后使用", onOpenCloudData)
        SettingsRow(ADIcons.tune, "计算参数", "默认平差参数", onOpenParameters)
        if (canOpenBilling) {
            // Billing follows the same pattern: the row is shown only when allowed, and its
            // subtitle asks for a login when there is none.
            SettingsRow(ADIcons.creditCard, "套餐购买", if (isLoggedIn) "升级套餐，增加计算次数" else "登录后购买", onOpenBilling)
        }
        SettingsRow(ADIcons.info, "关于", "版本与说明", onOpenAbout)
    }
}

@Composable
private fun SettingsRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = ADSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ADIconBox(icon, Modifier.size(40.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ADColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The arrow has no content description, so accessibility services skip it; the title
        // already names the row.
        Icon(ADIcons.arrowForward, contentDescription = null, tint = ADColors.textTertiary)
    }
}

@Composable
internal fun SecondaryPageHeader(title: String, onBack: () -> Unit) {
    ADPageHeader(title = title, onBack = onBack)
}

/**
 * Shows a link to the opposite mode: in register mode it points back to login, otherwise to
 * registration.
 */
@Composable
internal fun RegisterLabel(isRegisterMode: Boolean) {
    Text(if (isRegisterMode) "已有账号？返回登录" else "没有账号？注册新账号", color = ADColors.primary)
}

@Composable
internal fun ForgotPasswordLabel() {
    Text("忘记密码？", color = ADColors.textSecondary)
}

@Composable
internal fun AboutPageBody() {
    val context = LocalContext.current
    // The version is read once per context. runCatching turns a failed package lookup into null,
    // and orEmpty maps that null, or a null versionName, to an empty string.
    val version = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }
    ADSectionCard {
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            ADIconBox(ADIcons.closureRoute, Modifier.size(52.dp))
            Column {
                Text("iAdjust 平差", color = ADColors.textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // With a blank version the line is left out, rather than showing 版本 on its own.
                if (version.isNotBlank()) {
                    Text("版本 $version", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Text(
            "面向测量控制网的平差计算工具：导入观测数据，进行水准网、导线网和测角网平差，查看精度分析并导出成果报告。",
            color = ADColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "登录 APP 账号后可在多台设备间同步项目文件。",
            color = ADColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The new password is typed twice; a mismatch stops here, as in the reset form. */
@Composable
internal fun ChangePasswordForm(onChangePassword: (String, String, (String) -> Unit) -> Unit) {
    // All form values live inside this composable, so they reset when the form leaves composition,
    // and the caller only ever receives values at submit time.
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val transformation = remember { PasswordVisualTransformation() }
    val keyboard = KeyboardOptions(keyboardType = KeyboardType.Password)
    ADSectionCard(title = "修改密码") {
        ADFormTextField(oldPassword.value, { oldPassword.value = it }, Modifier.fillMaxWidth(), placeholder = "原密码", visualTransformation = transformation, keyboardOptions = keyboard)
        ADFormTextField(newPassword.value, { newPassword.value = it }, Modifier.fillMaxWidth(), placeholder = "新密码", visualTransformation = transformation, keyboardOptions = keyboard)
        ADFormTextField(confirmPassword.value, { confirmPassword.value = it }, Modifier.fillMaxWidth(), placeholder = "确认新密码", visualTransformation = transformation, keyboardOptions = keyboard)
        ADPrimaryButton(
            text = "确认修改",
            icon = ADIcons.lock,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (newPassword.value != confirmPassword.value) {
                    // Only the new and confirm fields are compared. Two empty fields count as
                    // matching and are passed on to onChangePassword.
                    status.value = "两次输入的新密码不一致。"
                } else {
                    // The third argument lets the caller report the outcome later; whatever string
                    // it passes becomes the status line below.
                    onChangePassword(oldPassword.value, newPassword.value) { status.value = it }
                }
            },
        )
        // A blank status hides the message line completely.
        if (status.value.isNotBlank()) {
            Text(status.value, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Labels are chosen by comparing against Projects; every other LocalFileKind value is labelled
 * 导出成果.
 */
@Composable
internal fun LocalFileTabs(selected: LocalFileKind, onSelect: (LocalFileKind) -> Unit, modifier: Modifier = Modifier) {
    ADSegmentedControl(
        items = LocalFileKind.entries,
        selected = selected,
        label = { if (it == LocalFileKind.Projects) "项目文件" else "导出成果" },
        modifier = modifier,
        onSelect = onSelect,
    )
}

/**
 * Each tab label carries its count: remoteCount 5 and localCount 2 give 云端 5 and 本地 2. Any tab
 * other than Remote gets the local label.
 */
@Composable
internal fun CloudFileTabs(selected: CloudFileTab, remoteCount: Int, localCount: Int, onSelect: (CloudFileTab) -> Unit) {
    ADSegmentedControl(
        items = CloudFileTab.entries,
        selected = selected,
        label = { if (it == CloudFileTab.Remote) "云端 $remoteCount" else "本地 $localCount" },
        onSelect = onSelect,
    )
}

/**
 * This is the shared row layout for project and export lists. A null onClick leaves the row
 * without a click handler, and trailing fills the end slot.
 */
@Composable
private fun FileRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit = {},
) {
    // then(...) adds clickable only when a handler exists, so rows with a null onClick give no
    // touch feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = ADSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ADIconBox(icon, Modifier.size(40.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The title is cut to one line with an ellipsis; the subtitle is also limited to one
            // line.
            Text(title, color = ADColors.textPrimary, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        trailing()
    }
}

/**
 * Values from 1,048,576 bytes up are shown in MB, smaller ones in KB, both with one decimal. For
 * example, 1,572,864 gives 1.5 MB, 512 gives 0.5 KB and 0 gives 0.0 KB. format uses the default
 * locale, so the decimal separator follows the device.
 */
private fun sizeText(bytes: Long): String =
    if (bytes >= 1024 * 1024) "%.1f MB".format(bytes / 1048576.0) else "%.1f KB".format(bytes / 1024.0)

@Composable
internal fun LocalProjectRow(project: CloudUploadPayload, icon: ImageVector = ADIcons.folderOpen, onClick: () -> Unit) {
    // A local project row shows the payload's file name, with its byte size as the subtitle.
    FileRow(icon, project.fileName, sizeText(project.byteSize), onClick)
}

@Composable
internal fun CloudProjectRow(project: CloudProjectDto, currentProjectUpload: CloudUploadPayload?, onClick: () -> Unit) {
    // A cloud project counts as current when its name from fileNameOrFallback equals the current
    // upload's file name, ignoring case. With no current upload, nothing is marked.
    val isCurrent = currentProjectUpload != null && fileNameOrFallback(project).equals(currentProjectUpload.fileName, ignoreCase = true)
    // updatedAt is used unless it is blank, in which case createdAt is used; the chosen string
    // goes through dateOnlyOrNull.
    val updated = dateOnlyOrNull(project.updatedAt.ifBlank { project.createdAt })
    // listOfNotNull drops a null date, so the subtitle is either size · date or just the size.
    FileRow(
        ADIcons.cloud,
        displayName(project),
        listOfNotNull(sizeText(project.displaySize), updated).joinToString(" · "),
        onClick,
    ) {
        // The trailing slot shows the 当前项目 pill only for the current project.
        if (isCurrent) ADStatusPill("当前项目", ADPillTone.Green)
    }
}

/**
 * Each export row keeps its own menu state, so opening one row's menu leaves the others closed.
 */
@Composable
internal fun ExportFileRow(file: ExportedResultFile, onShare: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    val menuExpanded = remember { mutableStateOf(false) }
    // The icon depends on the exact extension string: pdf and docx get their own icons, and every
    // other value gets the text document icon.
    val icon = when (file.extension) {
        "pdf" -> ADIcons.pdf
        "docx" -> ADIcons.word
        else -> ADIcons.textDoc
    }
    // onClick is null, so tapping the row does nothing. Share, rename and delete are reached only
    // through the ellipsis menu.
    FileRow(icon, file.name, sizeText(file.byteSize), onClick = null) {
        Box {
            ADCircleIconButton(ADIcons.ellipsis, "更多操作", onClick = { menuExpanded.value = true })
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                // The menu body receives the three actions plus the expanded state that it can
                // change.
                ExportFileRowDropdownMenu(onShare, onRename, onDelete, menuExpanded)
            }
        }
    }
}

/**
 * nameState belongs to the caller, which reads it on confirm. The confirm button stays disabled
 * while the text is blank.
 */
@Composable
internal fun ExportRenameDialog(file: ExportedResultFile, nameState: MutableState<String>, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        containerColor = ADColors.surface,
        onDismissRequest = onDismiss,
        title = { Text("重命名") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                // The current name is shown above the field for reference while typing.
                Text(file.name, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                ADFormTextField(nameState.value, { nameState.value = it }, Modifier.fillMaxWidth(), placeholder = "新文件名")
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = nameState.value.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The dialog deletes nothing itself; it only routes the user's answer to onConfirm or onDismiss.
 */
@Composable
internal fun ExportDeleteDialog(file: ExportedResultFile, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        containerColor = ADColors.surface,
        onDismissRequest = onDismiss,
        title = { Text("删除文件") },
        text = { Text("确定删除 ${file.name}？删除后无法恢复。") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("删除", color = ADColors.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** Lists what a sync will move; with conflicts, the user picks which side overwrites the other. */
@Composable
internal fun CloudSyncConfirmDialog(
    plan: CloudSyncPlan,
    resolution: CloudConflictResolution,
    onResolutionChange: (CloudConflictResolution) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The resolution is hoisted: the chips only report a new choice, and the caller decides what
    // is passed on confirm.
    AlertDialog(
        containerColor = ADColors.surface,
        onDismissRequest = onDismiss,
        title = { Text("双向同步") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                // Upload and download counts are list sizes. Files with the same name and content
                // are only counted, because the dialog offers no choice for them.
                Text("上传本地新文件：${plan.uploadOnly.size} 个")
                Text("下载云端新文件：${plan.downloadOnly.size} 个")
                Text("同名且内容一致：${plan.matchedSameCount} 个")
                // The conflict list and the choice chips appear only when there is at least one
                // conflict; otherwise no resolution is offered.
                if (plan.conflicts.isNotEmpty()) {
                    // Conflicts are listed by their local file names joined with 、, so a.adj and
                    // b.adj give a.adj、b.adj.
                    Text("同名冲突：${plan.conflicts.joinToString("、") { it.local.fileName }}", color = ADColors.warning)
                    Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                        ADChoiceChip("本地覆盖云端", resolution == CloudConflictResolution.LocalOverCloud, Modifier.weight(1f)) {
                            onResolutionChange(CloudConflictResolution.LocalOverCloud)
                        }
                        ADChoiceChip("云端覆盖本地", resolution == CloudConflictResolution.CloudOverLocal, Modifier.weight(1f)) {
                            onResolutionChange(CloudConflictResolution.CloudOverLocal)
                        }
                    }
                    // The description of the selected resolution is shown under the chips and
                    // changes with the choice.
                    Text(resolution.description, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("开始同步") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
