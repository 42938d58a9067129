/*
 * Captures a value, a step and a minimum at construction, so a button can later call stepParameter
 * with them through a plain () -> Unit.
 */
package cn.torrotec.app.ui.parameters

/**
 * Zero-argument callback that forwards the stored function and three values to
 * stepParameter.
 */
internal class ParameterStepAction(
    private val onValueChange: (String) -> Unit,
    private val value: Double,
    private val step: Double,
    private val minimum: Double
) : Function0<Unit> {
    override fun invoke() = stepParameter(onValueChange, value, step, minimum)
}
