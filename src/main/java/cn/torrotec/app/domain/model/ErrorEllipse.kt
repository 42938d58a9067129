/*
 * Error ellipse values for one named point.
 */
package cn.torrotec.app.domain.model

/**
 * Unless passed, mp defaults to sqrt(mx² + my²), so mx 3 and my 4 give 5.
 */
data class ErrorEllipse(
    val name: String,
    val mx: Double,
    val my: Double,
    val mp: Double = Math.hypot(mx, my), // 点位中误差
    val e: Double, // 长半轴
    val f: Double, // 短半轴
    val t: Double  // 方向角(°)
)
