package cn.torrotec.app.ui.parameters

/**
 * Zero-argument callback that forwards the stored function and three values to
 * parameterScreenLambda8.
 */
internal class ParameterScreenLambda8(
    private val function: (String) -> Unit,
    private val first: Double,
    private val second: Double,
    private val third: Double
) : Function0<Unit> {
    override fun invoke() = parameterScreenLambda8(function, first, second, third)
}
