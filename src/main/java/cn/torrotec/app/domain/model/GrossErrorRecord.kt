/*
 * Immutable per-observation row bundling residual statistics, robust weighting details, an
 * estimated gross error and a level; equality compares all thirteen fields.
 */
package cn.torrotec.app.domain.model

data class GrossErrorRecord(
    val kind: ObservationKind,
    val station: String,
    val target: String,
    val residual: Double,
    val residualUnit: String,
    val standardizedResidual: Double,
    val popeTau: Double,
    val redundancy: Double,
    val mdb: Double,
    val robustWeightFactor: Double,
    val robustMethod: String,
    val estimatedGrossError: Double,
    val level: GrossErrorLevel
)
