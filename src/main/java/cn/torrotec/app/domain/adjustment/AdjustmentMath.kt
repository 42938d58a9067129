/*
 * Converts angles between packed ddd.mmss numbers and radians, derives azimuths from coordinate
 * differences, and wraps radians into one turn and arcsecond values into ±180 degrees.
 */
package cn.torrotec.app.domain.adjustment

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor

internal object AdjustmentMath {
    /**
     * Arcseconds per radian, 180·3600/π.
     */
    const val RHO_SECONDS = 206264.80624709636
    const val TWO_PI = PI * 2.0

    // Converts a packed ddd.mmss angle value to radians.
    fun dmsNumberToRadians(value: Double): Double {
        val sign = if (value < 0) -1.0 else 1.0
        val absolute = abs(value)
        val hour = floor(absolute)
        // The two digits after the point are minutes and the next digits are seconds: 12.3045
        // gives minutes 30 and seconds 45, so 12.5125 degrees.
        val minutesValue = (absolute - hour) * 100.0
        val minutes = floor(minutesValue)
        val seconds = (minutesValue - minutes) * 100.0
        return sign * (hour + minutes / 60.0 + seconds / 3600.0) * PI / 180.0
    }

    // Converts radians to a packed ddd.mmss angle value.
    fun radiansToDmsNumber(radians: Double): Double {
        val sign = if (radians < 0) -1.0 else 1.0
        val degrees = abs(radians) * 180.0 / PI
        val intDegrees = floor(degrees)
        val minutesValue = (degrees - intDegrees) * 60.0
        val minutes = floor(minutesValue)
        val seconds = (minutesValue - minutes) * 60.0
        return sign * (intDegrees + minutes / 100.0 + seconds / 10000.0)
    }

    fun azimuthFromDelta(deltaX: Double, deltaY: Double): Double {
        // The arguments are swapped so the angle is measured from the Y axis toward X, and
        // negative results are shifted into [0, 2π).
        val angle = atan2(deltaX, deltaY)
        return if (angle < 0) angle + TWO_PI else angle
    }

    fun normalizeRadians(value: Double): Double {
        var normalized = value % TWO_PI
        if (normalized < 0) normalized += TWO_PI
        return normalized
    }

    fun normalizedSeconds(value: Double): Double {
        var result = value
        // Removes whole turns of 1,296,000 seconds until the value is within ±648,000.
        while (result > 648_000.0) {
            result -= 1_296_000.0
        }
        while (result < -648_000.0) {
            result += 1_296_000.0
        }
        return result
    }
}
