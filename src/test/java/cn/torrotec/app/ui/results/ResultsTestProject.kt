/*
 * Builds the shared levelling fixture for the results tests by running a made-up project through
 * LocalAdjustmentEngine.
 */
package cn.torrotec.app.ui.results

import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import kotlinx.serialization.json.JsonPrimitive

/** A levelling loop from known A through [points] new points P1..Pn back to A, with a 3 mm misclosure, through the engine. */
internal fun levellingLoopResult(points: Int): AdjustmentResult {
    val names = listOf("A") + (1..points).map { "P$it" }
    return LocalAdjustmentEngine().compute(
        RawProjectFile(
            net = mapOf("NAME" to JsonPrimitive("水准环-成果测试")),
            stations = names.map { if (it == "A") RawStation(it, 1, z = 10.0) else RawStation(it, 0) },
            observations = names.indices.map { i ->
                val last = i == names.lastIndex
                // Each leg rises 0.5 m and the closing leg falls back 3 mm short. With points = 2
                // the legs are 0.5, 0.5 and -0.997, summing to 0.003 m, and names[(i + 1) % size]
                // wraps the last leg back to A.
                RawObservation(names[i], names[(i + 1) % names.size], distance = 300.0, height = if (last) -0.5 * points + 0.003 else 0.5)
            },
        )
    )
}
