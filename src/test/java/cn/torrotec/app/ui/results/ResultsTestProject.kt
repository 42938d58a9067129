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
