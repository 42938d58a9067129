/*
 * Provides the cards of the project parameter screen. Network properties are edited in the
 * project's net map; adjustment method, precision, grade limits and elevation settings are edited
 * in an AdjustmentScheme. The cards hold no state apart from text being typed. Each edit copies
 * the project or scheme with one field changed and passes the copy to the card's callback, so the
 * caller must feed the new value back for the card to update. Numeric settings go through
 * ParameterStepper, which builds step actions from the current value, step and minimum, then
 * parses their text back to a Double.
 */
package cn.torrotec.app.ui.parameters

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.torrotec.app.core.design.ADChoiceGroup
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADFormRow
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADNumberStepper
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSegmentedControl
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.minimumTouchTarget
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GradeOption
import cn.torrotec.app.domain.model.RawProjectFile
import kotlinx.serialization.json.JsonPrimitive
import java.math.RoundingMode

/**
 * Each change writes one key into a copy of the net map and sends out a project copy holding that
 * map.
 */
@Composable
internal fun NetworkPropertiesCard(
    project: RawProjectFile,
    onProjectChange: (RawProjectFile) -> Unit,
) {
    // A missing net map is treated as empty, so the first edit creates it.
    val net = project.net.orEmpty()
    ADSectionCard(title = "网络属性") {
        // The name row shows the stored NAME when it is a primitive, otherwise the project name,
        // and always writes back under NAME. Both NAME and Name are left out of the generic rows
        // below, so the name is not listed twice.
        NetPropertyRow("项目名称", net["NAME"] as? JsonPrimitive ?: JsonPrimitive(project.projectName)) {
            onProjectChange(project.copy(net = net + ("NAME" to it)))
        }
        // Other entries of the project's net block, edited as they are stored.
        net.filterKeys { it != "NAME" && it != "Name" }.forEach { (key, value) ->
            if (value is JsonPrimitive) {
                // Entries that are not primitives, such as nested objects or arrays, get no row
                // and stay unchanged in the map.
                NetPropertyRow(key, value) { onProjectChange(project.copy(net = net + (key to it))) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
            ADMetricTile("测站", project.stations.size.toString())
            ADMetricTile("观测", project.observations.size.toString())
            ADMetricTile("已知点", project.knownPointCount.toString())
        }
    }
}

// A number stays a number while the text reads as one; the text is kept as typed.
@Composable
private fun NetPropertyRow(label: String, value: JsonPrimitive, onValueChange: (JsonPrimitive) -> Unit) {
    // Keyed on nothing, so the row keeps exactly what the user typed even after the stored value
    // is rewritten.
    var text by remember { mutableStateOf(value.content) }
    ADFormRow(label, text, { next ->
        text = next
        // Editing a stored number 5 to "5.5" stores the number 5.5, and typing "abc" stores the
        // string "abc". A value already stored as a string stays a string even when it reads as a
        // number, such as "007".
        onValueChange(next.toDoubleOrNull()?.takeUnless { value.isString }?.let(::JsonPrimitive) ?: JsonPrimitive(next))
    })
}

@Composable
internal fun AdjustmentMethodCard(
    scheme: AdjustmentScheme,
    onSchemeChange: (AdjustmentScheme) -> Unit,
) {
    ADSectionCard(title = "平差方法") {
        // Each label comes from methodLabel of a scheme copy with that option set, so the text
        // matches what the scheme itself reports.
        ADSegmentedControl(listOf("iterative", "single"), scheme.adjustMethod, { scheme.copy(adjustMethod = it).methodLabel }) {
            onSchemeChange(scheme.copy(adjustMethod = it))
        }
        ADChoiceGroup("抗差估计", listOf("none" to "关闭", "huber" to "Huber", "danish" to "Danish"), scheme.robustMethod) {
            onSchemeChange(scheme.copy(robustMethod = it))
        }
        if (scheme.robustMethod != "none") {
            // The threshold steps by 0.1 with 0.1 as its floor. When robust estimation is off, the
            // threshold is hidden but not reset.
            ParameterStepper("抗差阈值 k", scheme.robustK, 0.1, 0.1) { onSchemeChange(scheme.copy(robustK = it)) }
        }
    }
}

@Composable
internal fun MeasurementErrorCard(
    scheme: AdjustmentScheme,
    onSchemeChange: (AdjustmentScheme) -> Unit,
) {
    ADSectionCard(title = "观测精度") {
        // Steps of 0.1 with a floor of 0.1, so the stepper never takes the unit weight error to
        // zero.
        ParameterStepper("单位权中误差(″)", scheme.unitWeightError, 0.1, 0.1) { onSchemeChange(scheme.copy(unitWeightError = it)) }
        ADChoiceGroup(
            "边长定权",
            listOf("edm" to "测距标称", "equal" to "等权", "distanceError" to "边长中误差"),
            scheme.edgeWeightMethod,
        ) { onSchemeChange(scheme.copy(edgeWeightMethod = it)) }
        // Equal weighting needs no parameter. A stored "fixed" value uses the distance-error row.
        // Any other method, edm included, shows the fixed and proportional error parts.
        when (scheme.edgeWeightMethod) {
            "equal" -> Unit
            "distanceError", "fixed" ->
                ParameterStepper("边长中误差(mm)", scheme.edgeMeanError, 0.5, 0.0) { onSchemeChange(scheme.copy(edgeMeanError = it)) }
            else -> {
                ParameterStepper("固定误差(mm)", scheme.edmFixedError, 0.5, 0.0) { onSchemeChange(scheme.copy(edmFixedError = it)) }
                ParameterStepper("比例误差(ppm)", scheme.edmPropError, 0.5, 0.0) { onSchemeChange(scheme.copy(edmPropError = it)) }
            }
        }
    }
}

@Composable
internal fun LimitCard(
    scheme: AdjustmentScheme,
    onSchemeChange: (AdjustmentScheme) -> Unit,
) {
    ADSectionCard(title = "等级与限差") {
        GradeDropdown("平面等级", AdjustmentScheme.planarGrades, scheme.planarGrade) { onSchemeChange(scheme.copy(planarGrade = it)) }
        GradeDropdown("高程等级", AdjustmentScheme.levelingGrades, scheme.levelingGrade) { onSchemeChange(scheme.copy(levelingGrade = it)) }
        // The multiplier is an Int shown through the Double stepper. It moves in whole steps from
        // a floor of 1 and is truncated back with toInt.
        ParameterStepper("闭合差限差倍数", scheme.angleClosureMultiplier.toDouble(), 1.0, 1.0) {
            onSchemeChange(scheme.copy(angleClosureMultiplier = it.toInt()))
        }
        // The choice is stored as a flag: custom sets enableLevelingClosure to true, and grade
        // sets it to false.
        ADChoiceGroup(
            "水准闭合差限差",
            listOf("grade" to "按等级", "custom" to "自定义"),
            if (scheme.enableLevelingClosure) "custom" else "grade",
        ) { onSchemeChange(scheme.copy(enableLevelingClosure = it == "custom")) }
        // Without a custom closure the grade's limit applies and is shown read-only.
        ParameterStepper(
            "闭合差系数(mm)",
            if (scheme.enableLevelingClosure) scheme.levelingClosure else AdjustmentScheme.levelingLimit(scheme.levelingGrade),
            1.0,
            1.0,
            enabled = scheme.enableLevelingClosure,
        ) { onSchemeChange(scheme.copy(levelingClosure = it)) }
    }
}

@Composable
internal fun ElevationAdjustmentCard(
    scheme: AdjustmentScheme,
    onSchemeChange: (AdjustmentScheme) -> Unit,
) {
    ADSectionCard(title = "高程平差") {
        // Only the trig method shows the observation mode and refraction coefficient below. The
        // weighting choice appears for both methods.
        ADSegmentedControl(listOf("general", "trig"), scheme.levelingMethod, { if (it == "trig") "三角高程" else "水准测量" }) {
            onSchemeChange(scheme.copy(levelingMethod = it))
        }
        ADChoiceGroup("水准定权", listOf("distance" to "按距离", "station" to "按测站"), scheme.levelingWeightMethod) {
            onSchemeChange(scheme.copy(levelingWeightMethod = it))
        }
        if (scheme.levelingMethod == "trig") {
            ADChoiceGroup("观测方式", listOf("one-way" to "单向观测", "two-way" to "对向观测"), scheme.observationMode) {
                onSchemeChange(scheme.copy(observationMode = it))
            }
            // The refraction coefficient steps by 0.01 and cannot go below 0.
            ParameterStepper("大气折光系数", scheme.refractionCoeff, 0.01, 0.0) { onSchemeChange(scheme.copy(refractionCoeff = it)) }
        }
    }
}

/**
 * Shows the selected grade's label, or the raw value when no option matches, and opens a menu on
 * tap. Choosing an option closes the menu before reporting the option's value.
 */
@Composable
private fun GradeDropdown(
    label: String,
    options: List<GradeOption>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier.fillMaxWidth().minimumTouchTarget().clickable { expanded = true },
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, modifier = Modifier.weight(1f), color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            Text(
                options.firstOrNull { it.value == selected }?.label ?: selected,
                color = ADColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Icon(ADIcons.expandMore, contentDescription = null, tint = ADColors.textSecondary)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { GradeDropdownItemLabel(option, selected) },
                    onClick = {
                        expanded = false
                        onSelect(option.value)
                    },
                )
            }
        }
    }
}

/**
 * The stepper's buttons hand the stepped value on as text; text that is no number is dropped.
 */
@Composable
private fun ParameterStepper(
    label: String,
    value: Double,
    step: Double,
    minimum: Double,
    enabled: Boolean = true,
    onValueChange: (Double) -> Unit,
) {
    val onText: (String) -> Unit = { text -> text.toDoubleOrNull()?.let(onValueChange) }
    // Both buttons share onText and the same floor, and decrease uses the negated step. The shown
    // text is formatted the same way as the stepped text, so display and stored value agree.
    ADNumberStepper(
        label = label,
        valueText = formatParameter(value),
        enabled = enabled,
        onDecrease = ParameterStepAction(onText, value, -step, minimum),
        onIncrease = ParameterStepAction(onText, value, step, minimum),
    )
}

// One stepper tap: value moved by step (negative to decrease), never below minimum.
internal fun stepParameter(onValueChange: (String) -> Unit, value: Double, step: Double, minimum: Double) {
    // With value 0.2, step -0.1 and minimum 0.1, a tap gives 0.1. The next tap computes 0.0, which
    // is raised to 0.1, so the value stays at the floor.
    onValueChange(formatParameter((value + step).coerceAtLeast(minimum)))
}

// Four decimals at most, without trailing zeros, so 2.5 + 0.1 shows as 2.6.
private fun formatParameter(value: Double): String =
    value.toBigDecimal().setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
