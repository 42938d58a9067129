package cn.torrotec.app.domain.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

fun AdjustmentScheme.toStandardParameterMap(): Map<String, JsonElement> {
    // "distanceError" and "fixed" share code 2.0; any other value, including an empty one, falls
    // back to 0.0.
    val distanceMethod = when (edgeWeightMethod) {
        "equal" -> 1.0
        "distanceError" -> 2.0
        "fixed" -> 2.0
        else -> 0.0
    }
    // Grades lose their letter prefix, so "P2" gives 2.0; a grade that fails to parse also gives
    // 2.0. Key order is kept.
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
    // A null map counts as empty. Standard keys win on collision, so RefractionCoeff always comes
    // from the scheme, never from the input map.
    return (this ?: emptyMap()).filterKeys { it !in legacyKeys } + scheme.toStandardParameterMap()
}
