package cn.torrotec.app.ui.results

import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import kotlinx.serialization.json.JsonPrimitive

/** A levelling loop A-B-C-A from one known height, with a 3 mm misclosure, through the engine. */
internal fun smallProjectResult(): AdjustmentResult = LocalAdjustmentEngine().compute(
    RawProjectFile(
        net = mapOf("NAME" to JsonPrimitive("水准网-成果测试")),
        stations = listOf(RawStation("A", 1, z = 10.0), RawStation("B", 0), RawStation("C", 0)),
        observations = listOf(
            RawObservation("A", "B", distance = 500.0, height = 1.234),
            RawObservation("B", "C", distance = 400.0, height = -0.512),
            RawObservation("C", "A", distance = 600.0, height = -0.719),
        ),
    )
)

/** A levelling loop from known A through [points] new points P1..Pn back to A, with a 3 mm misclosure. */
internal fun levellingLoopResult(points: Int): AdjustmentResult {
    val names = listOf("A") + (1..points).map { "P$it" }
    return LocalAdjustmentEngine().compute(
        RawProjectFile(
            net = mapOf("NAME" to JsonPrimitive("水准环-成果测试")),
            stations = names.map { if (it == "A") RawStation(it, 1, z = 10.0) else RawStation(it, 0) },
            observations = names.indices.map { i ->
                val last = i == names.lastIndex
                RawObservation(names[i], names[(i + 1) % names.size], distance = 300.0, height = if (last) -0.5 * points + 0.003 else 0.5)
            },
        )
    )
}
