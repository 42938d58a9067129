package cn.torrotec.app.ui.compute

import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import kotlin.math.abs
import kotlinx.serialization.json.JsonPrimitive

// Two known points and three new ones; directions (ddd.mmss) and distances are exact except
// P1 -> P2, which carries a 20" blunder.
internal val blunderProject = RawProjectFile(
    net = mapOf("NAME" to JsonPrimitive("粗差测试网")),
    stations = listOf(
        RawStation("A", 10, 1000.0, 1000.0),
        RawStation("B", 10, 1000.0, 1600.0),
        RawStation("P1", 0),
        RawStation("P2", 0),
        RawStation("P3", 0),
    ),
    observations = listOf(
        RawObservation("A", "B", direction = 0.0, distance = 600.0),
        RawObservation("A", "P1", direction = 71.335420, distance = 474.3416),
        RawObservation("A", "P2", direction = 42.162530, distance = 743.3034),
        RawObservation("B", "A", direction = 0.0, distance = 600.0),
        RawObservation("B", "P2", direction = 275.423810, distance = 502.4938),
        RawObservation("B", "P3", direction = 219.482010, distance = 390.5125),
        RawObservation("B", "P1", direction = 315.0, distance = 636.3961),
        RawObservation("P1", "A", direction = 0.0, distance = 474.3416),
        RawObservation("P1", "B", direction = 63.260580, distance = 636.3961),
        RawObservation("P1", "P2", direction = 115.3419, distance = 403.1129),
        RawObservation("P2", "P1", direction = 0.0, distance = 403.1129),
        RawObservation("P2", "A", direction = 35.085520, distance = 743.3034),
        RawObservation("P2", "B", direction = 88.350810, distance = 502.4938),
        RawObservation("P2", "P3", direction = 137.201430, distance = 430.1163),
        RawObservation("P3", "B", direction = 0.0, distance = 390.5125),
        RawObservation("P3", "P2", direction = 284.392430, distance = 430.1163),
    ),
)

/** The flagged gross-error record with the largest standardized residual. */
internal fun mostSuspect(result: AdjustmentResult) =
    result.grossErrorRecords.filter { it.level != GrossErrorLevel.Normal }.maxBy { abs(it.standardizedResidual) }
