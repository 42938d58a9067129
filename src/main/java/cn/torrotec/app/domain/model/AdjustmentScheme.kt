/*
 * Holds network-adjustment settings as a serializable value with defaults, and converts them to
 * and from a flat project parameter map. applyingProjectParameters reads that map into a copy,
 * toStandardParameterMap writes numeric codes back, and mergedWithStandardParameters overlays
 * those codes on an existing map. The companion clamps or translates grade codes into P0–P8 and
 * H0–H5, which the label and leveling-limit properties look up.
 */
package cn.torrotec.app.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only constructor properties are serialized; the getters below have no backing field and are
 * recomputed on each read.
 */
@Serializable
data class AdjustmentScheme(
    val unitWeightError: Double = 2.5,
    val edgeWeightMethod: String = "edm",
    val edmFixedError: Double = 5.0,
    val edmPropError: Double = 5.0,
    val edgeMeanError: Double = 0.0,
    val adjustMethod: String = "iterative",
    val planarGrade: String = "P2",
    val levelingGrade: String = "H2",
    val levelingMethod: String = "general",
    val levelingWeightMethod: String = "distance",
    val observationMode: String = "one-way",
    val robustMethod: String = "none",
    val robustK: Double = 1.5,
    val angleClosureMultiplier: Int = 2,
    val enableLevelingClosure: Boolean = false,
    val levelingClosure: Double = 20.0,
    val trigClosure: Double = 50.0,
    val refractionCoeff: Double = 0.16,
) {
    val methodLabel: String
        get() = if (adjustMethod == "iterative") "迭代平差" else "单次平差"

    /**
     * An unknown grade gets the P2 entry's label; levelingGradeLabel falls back likewise to the H2
     * entry's label.
     */
    val planarGradeLabel: String
        get() = planarGrades.firstOrNull { it.value == planarGrade }?.label ?: "国家四等"

    val levelingGradeLabel: String
        get() = levelingGrades.firstOrNull { it.value == levelingGrade }?.label ?: "国家四等"

    /**
     * H3 gives 3, H9 is clamped to 5, and an unparsable code such as B1 gives 2.
     */
    val levelLimitIndex: Int
        get() = levelingGrade.removePrefix("H").toIntOrNull()?.coerceIn(0, 5) ?: 2

    /**
     * Indexed by H number like levelingLimit; with the custom closure on, that grade's slot is
     * replaced, e.g. levelingClosure 15.0 at H2 gives 4, 12, 15, 30, 35, 2.
     */
    val levelLimitValues: List<Double>
        get() = mutableListOf(4.0, 12.0, 20.0, 30.0, 35.0, 2.0).apply {
            if (enableLevelingClosure && levelLimitIndex in indices) {
                set(levelLimitIndex, levelingClosure)
            }
        }

    /**
     * For H2 without a custom closure this is 20.0 / 3.29 ≈ 6.08; the floor of 1e-3 also covers a
     * zero or negative custom closure.
     */
    val levelingDetectionSigma: Double
        get() = ((if (enableLevelingClosure) levelingClosure else levelingLimit(levelingGrade)) / 3.29)
            .coerceAtLeast(1e-3)

    val expectedPriorUnitWeight: Double
        get() = unitWeightError.coerceAtLeast(1e-3)

    /**
     * A null map returns this unchanged; otherwise each setting is replaced when its lookup yields
     * a value. LevelingClosure, when present, switches enableLevelingClosure on, and no parameter
     * switches it off.
     */
    fun applyingProjectParameters(parameters: Map<String, JsonElement>?): AdjustmentScheme {
        if (parameters == null) return this

        // Each elvis chain sets priority: numeric code, then string key where one exists, then the
        // current value; e.g. LEVEL 3 with PlanarGrade P5 yields P3. A DISTANCEERROR of zero or
        // below is ignored.
        return copy(
            unitWeightError = parameters.doubleValue("MO") ?: unitWeightError,
            edmFixedError = parameters.doubleValue("MS") ?: edmFixedError,
            edmPropError = parameters.doubleValue("MR") ?: edmPropError,
            edgeMeanError = (parameters.doubleValue("DISTANCEERROR")?.takeIf { it > 0.0 }) ?: edgeMeanError,
            edgeWeightMethod = parameters.doubleValue("DISTANCEMETHOD", "DistanceMethod")?.let {
                // toInt truncates, so 1.7 selects equal, and 0 or any unlisted code selects edm.
                when (it.toInt()) {
                    1 -> "equal"
                    2 -> "distanceError"
                    else -> "edm"
                }
            } ?: edgeWeightMethod,
            adjustMethod = parameters.doubleValue("MOTHED", "Mothed")?.let { if (it.toInt() == 0) "single" else "iterative" }
                ?: adjustMethod,
            planarGrade = parameters.doubleValue("LEVEL", "Level")?.let { legacyPlanarGrade(it.toInt()) }
                ?: parameters.stringValue("PlanarGrade")?.let(::normalizedPlanarGrade)
                ?: planarGrade,
            levelingGrade = parameters.doubleValue("LEVEL1", "Level1")?.let { legacyLevelingGrade(it.toInt()) }
                ?: parameters.stringValue("LevelingGrade")?.let(::normalizedLevelingGrade)
                ?: levelingGrade,
            levelingMethod = parameters.doubleValue("LEVELTRIGON", "LevelTrigon")?.let { if (it.toInt() == 0) "general" else "trig" }
                ?: parameters.stringValue("LevelingMethod")
                ?: levelingMethod,
            levelingWeightMethod = parameters.doubleValue("LEVELMETHOD", "LevelMethod")?.let { if (it.toInt() == 0) "distance" else "station" }
                ?: parameters.stringValue("LevelingWeightMethod")
                ?: levelingWeightMethod,
            observationMode = parameters.doubleValue("TRIGONOBSER", "TrigonObser")?.let { if (it.toInt() == 1) "two-way" else "one-way" }
                ?: parameters.stringValue("ObservationMode")
                ?: observationMode,
            angleClosureMultiplier = parameters.doubleValue("LIMIT", "Limit", "AngleClosureMultiplier")?.toInt()?.coerceAtLeast(1)
                ?: angleClosureMultiplier,
            enableLevelingClosure = parameters.doubleValue("LevelingClosure") != null || enableLevelingClosure,
            levelingClosure = parameters.doubleValue("LevelingClosure") ?: levelingClosure,
            trigClosure = parameters.doubleValue("TrigClosure") ?: trigClosure,
            refractionCoeff = parameters.doubleValue("REFRACTION", "Refraction", "RefractionCoeff") ?: refractionCoeff,
        )
    }

    companion object {
        /**
         * Codes are not in numeric order; the label properties search these lists by value.
         */
        val planarGrades = listOf(
            GradeOption("国家一等", "P8"),
            GradeOption("国家二等", "P0"),
            GradeOption("国家三等", "P1"),
            GradeOption("国家四等", "P2"),
            GradeOption("一级（城市一级）", "P3"),
            GradeOption("二级（城市二级）", "P4"),
            GradeOption("三级（城市三级）", "P5"),
            GradeOption("图根测量", "P6"),
            GradeOption("自定义平面控制", "P7"),
        )

        val levelingGrades = listOf(
            GradeOption("国家一等", "H5"),
            GradeOption("国家二等", "H0"),
            GradeOption("国家三等", "H1"),
            GradeOption("国家四等", "H2"),
            GradeOption("五等/等外水准", "H3"),
            GradeOption("自定义高程控制", "H4"),
        )

        /**
         * Out-of-range indices are clamped: -1 gives P0 and 12 gives P8.
         */
        fun legacyPlanarGrade(index: Int): String = "P${index.coerceIn(0, 8)}"

        fun legacyLevelingGrade(index: Int): String = "H${index.coerceIn(0, 5)}"

        /**
         * P codes are re-clamped (P12 becomes P8), unparsable ones such as Px become P2, and A2,
         * A3, L1 and L2 map to fixed grades; anything else is P2.
         */
        fun normalizedPlanarGrade(grade: String): String = when {
            grade.startsWith("P") -> grade.drop(1).toIntOrNull()?.let(::legacyPlanarGrade) ?: "P2"
            grade == "A2" -> "P0"
            grade == "A3" -> "P1"
            grade == "L1" -> "P3"
            grade == "L2" -> "P4"
            else -> "P2"
        }

        /**
         * Unlike the planar version, unparsable and unknown codes become H3, and B1 and B4 both
         * map to H2.
         */
        fun normalizedLevelingGrade(grade: String): String = when {
            grade.startsWith("H") -> grade.drop(1).toIntOrNull()?.let(::legacyLevelingGrade) ?: "H3"
            grade == "B1" -> "H2"
            grade == "B2" -> "H0"
            grade == "B3" -> "H1"
            grade == "B4" -> "H2"
            else -> "H3"
        }

        /**
         * Normalizes first, so B3 gets H1's 12.0 and an unknown code gets H3's 30.0.
         */
        fun levelingLimit(grade: String): Double = when (normalizedLevelingGrade(grade)) {
            "H0" -> 4.0
            "H1" -> 12.0
            "H2" -> 20.0
            "H3" -> 30.0
            "H4" -> 35.0
            "H5" -> 2.0
            else -> 20.0
        }
    }
}

/**
 * Writes numeric codes under the upper-case keys that applyingProjectParameters tries first, so
 * reading the map back restores those settings; fixed is written as 2.0 and reads back as
 * distanceError.
 */
fun AdjustmentScheme.toStandardParameterMap(): Map<String, JsonElement> {
    val distanceMethod = when (edgeWeightMethod) {
        "equal" -> 1.0
        "distanceError" -> 2.0
        "fixed" -> 2.0
        else -> 0.0
    }
    // linkedMapOf keeps this key order. LEVEL and LEVEL1 fall back to 2.0 when the text left after
    // removing the prefix is not a number.
    return linkedMapOf(
        "MO" to JsonPrimitive(unitWeightError),
        "MS" to JsonPrimitive(edmFixedError),
        "MR" to JsonPrimitive(edmPropError),
        "DISTANCEERROR" to JsonPrimitive(edgeMeanError),
        "DISTANCEMETHOD" to JsonPrimitive(distanceMethod),
        "LEVELMETHOD" to JsonPrimitive(if (levelingWeightMethod == "distance") 0.0 else 1.0),
        "MOTHED" to JsonPrimitive(if (adjustMethod == "single") 0.0 else 1.0),
        "LEVELTRIGON" to JsonPrimitive(if (levelingMethod == "general") 0.0 else 1.0),
        "TRIGONOBSER" to JsonPrimitive(if (observationMode == "two-way") 1.0 else 0.0),
        "TIMES" to JsonPrimitive(1.0),
        "LEVEL" to JsonPrimitive(planarGrade.removePrefix("P").toDoubleOrNull() ?: 2.0),
        "LEVEL1" to JsonPrimitive(levelingGrade.removePrefix("H").toDoubleOrNull() ?: 2.0),
        "LIMIT" to JsonPrimitive(angleClosureMultiplier),
        "FORMAT" to JsonPrimitive(1.0),
        "RefractionCoeff" to JsonPrimitive(refractionCoeff),
    )
}

/**
 * A null receiver counts as an empty map, and the result always carries every standard key.
 */
fun Map<String, JsonElement>?.mergedWithStandardParameters(scheme: AdjustmentScheme): Map<String, JsonElement> {
    // Scheme-level keys are dropped before the standard parameters are added on top.
    val legacyKeys = setOf(
        "PlanarGrade",
        "LevelingGrade",
        "LevelingMethod",
        "LevelingWeightMethod",
        "ObservationMode",
        "AngleClosureMultiplier",
        "LevelingClosure",
        "TrigClosure",
        "RefractionCoeff",
    )
    // The right-hand map of + wins on duplicate keys, so scheme values replace upper-case codes
    // already present; LevelingClosure and TrigClosure are dropped and not rewritten, while
    // RefractionCoeff is written again.
    return (this ?: emptyMap()).filterKeys { it !in legacyKeys } + scheme.toStandardParameterMap()
}
