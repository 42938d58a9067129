/*
 * Compose building blocks for cards, pills, buttons, headers, form fields, choice chips, steppers,
 * metric tiles and a segmented control, all coloured from ADColors and sized from ADRadius and
 * ADSpacing. None of them keeps state. Each takes its current text, value or selection from the
 * caller and reports taps and edits back through callbacks, so the caller owns the state and
 * recomposes with the new value. Several composables build on others: ADPageHeader uses
 * ADCircleIconButton, ADFormRow uses ADFormTextField, ADChoiceGroup uses ADChoiceChip, and
 * ADNumberStepper uses the private ADStepperButton. Several tappable pieces also pass through
 * minimumTouchTarget.
 */
package cn.torrotec.app.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sets a 44 by 44 dp floor, but only where the incoming constraints carry no minimum of their own,
 * so an earlier size() or a parent's fixed constraint still wins. For example, a chip that would
 * measure 30 dp tall is laid out at 44 dp, while a 46 dp box stays 46 dp.
 */
fun Modifier.minimumTouchTarget(): Modifier =
    this.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)

/**
 * Full-width card with a border. When title is null, no text or gap is reserved, and the content
 * starts right at the lg padding.
 */
@Composable
fun ADSectionCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(ADRadius.xl),
        color = ADColors.surface,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, ADColors.stroke),
    ) {
        Column(
            modifier = Modifier.padding(ADSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ADSpacing.md),
        ) {
            title?.let {
                Text(
                    text = it,
                    color = ADColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Content runs in the Column's scope, so its children get the same md spacing between
            // each other and below the title.
            content()
        }
    }
}

@Composable
fun ADStatusPill(
    text: String,
    tone: ADPillTone = ADPillTone.Neutral,
    modifier: Modifier = Modifier,
) {
    // Picks the (text colour, fill colour) pair for the tone. The when has no else branch, so any
    // new ADPillTone needs a branch here before this compiles.
    val (foreground, background) = when (tone) {
        ADPillTone.Blue -> ADColors.primary to ADColors.primarySoft
        ADPillTone.Green -> ADColors.success to ADColors.successSoft
        ADPillTone.Red -> ADColors.danger to ADColors.dangerSoft
        ADPillTone.Orange -> ADColors.warning to ADColors.warningSoft
        ADPillTone.Neutral -> ADColors.textSecondary to ADColors.surfaceMuted
    }

    // Clip comes before background and padding, so the fill takes the rounded pill shape and the
    // padding sits inside it. Long text is cut to one line with an ellipsis.
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(background)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = foreground,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
fun ADCircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconColor: Color = ADColors.textPrimary,
    containerColor: Color = ADColors.surface,
    onClick: () -> Unit,
) {
    // The size is fixed at 46 dp, which already exceeds the 44 dp touch floor. Clip comes before
    // background, border and clickable, so the fill and the press ripple stay inside the circle.
    // When disabled, the fill turns surfaceMuted, the icon turns textTertiary and clicks are
    // ignored.
    Box(
        modifier = modifier
            .size(46.dp)
            .minimumTouchTarget()
            .clip(CircleShape)
            .background(if (enabled) containerColor else ADColors.surfaceMuted)
            .border(1.dp, ADColors.stroke, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = if (enabled) iconColor else ADColors.textTertiary,
            modifier = Modifier.size(23.dp),
        )
    }
}

@Composable
fun ADPageHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack, a 46 dp spacer takes the button's place, so the title starts at the same
        // x position either way.
        if (onBack != null) {
            ADCircleIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回",
                onClick = onBack,
            )
        } else {
            Spacer(modifier = Modifier.size(46.dp))
        }

        // The weight gives the title all the width left after the two side slots. Longer titles
        // are cut with an ellipsis instead of pushing the actions off screen.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = ADColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Actions are laid out at their natural width with sm spacing. When actions is null, a 46
        // dp spacer mirrors the left slot, so the title area stays balanced.
        if (actions != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        } else {
            Spacer(modifier = Modifier.size(46.dp))
        }
    }
}

@Composable
fun ADFormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    minHeight: Dp = 48.dp,
    enabled: Boolean = true,
    textAlign: TextAlign = TextAlign.Start,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // The text style depends on enabled, so disabled input is drawn in textTertiary rather than
    // textPrimary.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = if (enabled) ADColors.textPrimary else ADColors.textTertiary,
        textAlign = textAlign,
    )

    // minHeight only sets a floor, so multi-line input can grow taller. The padding is applied
    // after the border, which keeps the text 14 dp and 12 dp inside the outline. Editing goes only
    // through onValueChange, and the field shows whatever value the caller passes back.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(ADRadius.sm))
            .background(if (enabled) ADColors.surfaceMuted else ADColors.cardTint)
            .border(1.dp, ADColors.stroke, RoundedCornerShape(ADRadius.sm))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        enabled = enabled,
        textStyle = textStyle,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the value is blank. Whitespace counts as blank,
                // so a value of two spaces still shows it. A blank placeholder is never drawn. It
                // is composed before inner(), so the typed text draws on top of it in the same
                // box.
                if (value.isBlank() && placeholder.isNotBlank()) {
                    Text(
                        text = placeholder,
                        color = ADColors.textTertiary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
                    )
                }
                // inner() is the real editable text. The decoration box must call it for the field
                // to show and accept input.
                inner()
            }
        },
    )
}

/**
 * Label and field side by side. The label keeps a fixed 76 dp default width, so stacked rows line
 * up their fields. The field takes the rest through weight. Single-line mode, alignment and
 * keyboard options are not forwarded, so ADFormTextField's defaults apply.
 */
@Composable
fun ADFormRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    labelWidth: Dp = 76.dp,
    minHeight: Dp = 48.dp,
    enabled: Boolean = true,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(labelWidth),
            color = ADColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ADFormTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = placeholder,
            minHeight = minHeight,
            enabled = enabled,
        )
    }
}

@Composable
fun ADChoiceChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // When selected, the border uses the same colour as the fill, so it blends in and the chip
    // looks borderless.
    val backgroundColor = if (selected) ADColors.primarySoft else ADColors.surface
    val borderColor = if (selected) ADColors.primarySoft else ADColors.stroke
    val textColor = if (selected) ADColors.primary else ADColors.textPrimary
    // The touch floor comes before padding, so the 44 dp minimum covers the whole chip including
    // its padding. Clip comes before clickable, so the ripple stays round.
    Box(
        modifier = modifier
            .minimumTouchTarget()
            .clip(CircleShape)
            .background(backgroundColor)
            .border(1.dp, borderColor, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Options are (value, label) pairs. The label is shown, while matching and onSelect use the value.
 * If no value equals selected, no chip is highlighted. If values repeat, every matching chip
 * lights up. All chips share one row in equal widths and do not wrap.
 */
@Composable
fun ADChoiceGroup(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.sm),
    ) {
        Text(
            text = title,
            color = ADColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip gets weight 1f. With three options in a 300 dp wide row and 8 dp sm
            // spacing, each chip would get (300 − 16) / 3 ≈ 94.7 dp.
            options.forEach { (value, label) ->
                ADChoiceChip(
                    text = label,
                    selected = selected == value,
                    modifier = Modifier.weight(1f),
                    onClick = { onSelect(value) },
                )
            }
        }
    }
}

/**
 * Shows a preformatted valueText between a label and a −/+ capsule. It never changes a value
 * itself: the caller must handle onDecrease and onIncrease, apply any limits, and pass back a new
 * valueText. enabled switches both buttons together.
 */
@Composable
fun ADNumberStepper(
    label: String,
    valueText: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = ADColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The minimum width of 72 dp with end alignment keeps the right edge of the value in place
        // as its text gets shorter or longer.
        Text(
            text = valueText,
            modifier = Modifier.widthIn(min = 72.dp),
            color = if (enabled) ADColors.textPrimary else ADColors.textTertiary,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            textAlign = TextAlign.End,
        )
        Row(
            modifier = Modifier
                .height(42.dp)
                .clip(CircleShape)
                .background(ADColors.surfaceMuted)
                .border(1.dp, ADColors.stroke, CircleShape),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ADStepperButton(text = "-", enabled = enabled, onClick = onDecrease)
            // A 1 dp by 22 dp divider line between the two buttons.
            Box(
                modifier = Modifier
                    .height(22.dp)
                    .width(1.dp)
                    .background(ADColors.stroke),
            )
            ADStepperButton(text = "+", enabled = enabled, onClick = onIncrease)
        }
    }
}

/**
 * Each button is a fixed 48 by 42 dp box with no clip of its own. The parent capsule's CircleShape
 * clip rounds the outer edges of the ripple.
 */
@Composable
private fun ADStepperButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(width = 48.dp, height = 42.dp)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) ADColors.primary else ADColors.textTertiary,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Declared on RowScope so it can apply weight(1f), which makes the tiles in one row split the
 * width equally. When highlighted, the colours are surface white at 18% alpha for the fill and 72%
 * alpha for the label, so the parent's colour shows through.
 */
@Composable
fun RowScope.ADMetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    val secondaryText = if (highlighted) {
        ADColors.surface.copy(alpha = 0.72f)
    } else {
        ADColors.textSecondary
    }
    val primaryText = if (highlighted) ADColors.surface else ADColors.textPrimary
    val background = if (highlighted) {
        ADColors.surface.copy(alpha = 0.18f)
    } else {
        ADColors.surfaceMuted
    }
    Column(
        modifier = modifier
            .weight(1f)
            .clip(RoundedCornerShape(ADRadius.md))
            .background(background)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = label,
            color = secondaryText,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
        Text(
            text = value,
            color = primaryText,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
        )
    }
}

/**
 * No size is set here, so the caller's modifier decides the box size. Without one, the box just
 * wraps the icon. The icon has no content description, so screen readers skip it as decorative.
 */
@Composable
fun ADIconBox(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = ADColors.primary,
    background: Color = ADColors.primarySoft,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(ADRadius.md))
            .background(background)
            .border(1.dp, ADColors.stroke, RoundedCornerShape(ADRadius.md)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
        )
    }
}

/**
 * Soft, capsule-shaped action with an optional leading icon. Both icon and text switch to
 * textTertiary when disabled, and clicks are then ignored.
 */
@Composable
fun ADCapsuleButton(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .minimumTouchTarget()
            .clip(CircleShape)
            .background(if (enabled) ADColors.primarySoft else ADColors.surfaceMuted)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (enabled) ADColors.primary else ADColors.textTertiary,
            )
        }
        Text(
            text = text,
            color = if (enabled) ADColors.primary else ADColors.textTertiary,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

@Composable
fun ADPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // heightIn(min = 46) comes first, so the height never drops below 46 dp; the later 44 dp touch
    // floor adds nothing to the height.
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .minimumTouchTarget()
            .clip(CircleShape)
            .background(if (enabled) ADColors.primary else ADColors.surfaceMuted)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is 18 dp with an 8 dp gap before the text. Both are left out entirely when icon
        // is null, so the text stays centred.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (enabled) ADColors.surface else ADColors.textTertiary,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            color = if (enabled) ADColors.surface else ADColors.textTertiary,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/**
 * Generic over T. Selection is decided with ==, so T needs meaningful equality, such as an enum or
 * a data class. Tapping the segment that is already selected still calls onSelect, and there is no
 * disabled state.
 */
@Composable
fun <T> ADSegmentedControl(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    // With 5 dp padding around 44 dp segments, the control is 54 dp tall. The border is drawn
    // without taking up layout space.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(ADColors.surfaceMuted)
            .border(1.dp, ADColors.stroke, CircleShape)
            .padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every segment has weight 1f, so all segments get equal width whatever their label
        // length. The selected one is filled with tabSelectedBlue and gets surface-coloured text.
        items.forEach { item ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(CircleShape)
                    .background(if (item == selected) ADColors.tabSelectedBlue else Color.Transparent)
                    .clickable { onSelect(item) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label(item),
                    color = if (item == selected) ADColors.surface else ADColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
        }
    }
}
