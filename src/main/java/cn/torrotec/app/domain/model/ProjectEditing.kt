/*
 * Immutable edits of a RawProjectFile: each function returns a modified copy, or the same instance
 * when the input is rejected or nothing would change. Station edits keep stations, the optional
 * stationsCoordinates list and observation station/target names in step. Observations can be
 * flagged as disabled, with a treatment type and note. activeForAdjustment drops flagged
 * observations, grossErrorTreatments reports them, and restoringDisabledObservations clears the
 * flags.
 */
package cn.torrotec.app.domain.model

fun RawProjectFile.replacingStation(originalName: String, updated: RawStation): RawProjectFile {
    // A blank or whitespace-only new name keeps the original. For example, renaming "A" to "  "
    // leaves "A". Otherwise the trimmed name is written to the station and to every observation
    // end that referenced it.
    val nextName = updated.name.trim().ifBlank { originalName }
    val nextStation = updated.copy(name = nextName)
    return copy(
        stations = stations.map { if (it.name == originalName) nextStation else it },
        stationsCoordinates = stationsCoordinates?.map { if (it.name == originalName) nextStation else it },
        observations = observations.map { observation ->
            observation.copy(
                station = if (observation.station == originalName) nextName else observation.station,
                target = if (observation.target == originalName) nextName else observation.target,
            )
        },
    )
}

fun RawProjectFile.addingStation(station: RawStation): RawProjectFile {
    val name = station.name.trim()
    // Duplicates are detected on the trimmed, case-sensitive name. A new station goes to the front
    // of both lists, and coordinates are only touched when that list exists.
    if (name.isBlank() || stations.any { it.name == name }) return this
    val next = station.copy(name = name)
    return copy(
        stations = listOf(next) + stations,
        stationsCoordinates = stationsCoordinates?.let { listOf(next) + it },
    )
}

fun RawProjectFile.deletingStation(name: String): RawProjectFile {
    // Deleting a station also removes every observation that starts or ends at it.
    if (stations.none { it.name == name }) return this
    return copy(
        stations = stations.filterNot { it.name == name },
        stationsCoordinates = stationsCoordinates?.filterNot { it.name == name },
        observations = observations.filterNot { it.station == name || it.target == name },
    )
}

fun RawProjectFile.replacingObservation(index: Int, updated: RawObservation): RawProjectFile {
    // An out-of-range index leaves the project unchanged instead of throwing.
    if (index !in observations.indices) return this
    return copy(observations = observations.mapIndexed { current, item -> if (current == index) updated else item })
}

fun RawProjectFile.addingObservation(observation: RawObservation): RawProjectFile {
    val next = observation.copy(
        station = observation.station.trim(),
        target = observation.target.trim(),
    )
    // Only a blank station rejects the observation; a blank target is still accepted.
    if (next.station.isBlank()) return this
    return copy(observations = observations + next)
}

fun RawProjectFile.deletingObservation(index: Int): RawProjectFile {
    if (index !in observations.indices) return this
    return copy(observations = observations.filterIndexed { current, _ -> current != index })
}

val RawProjectFile.disabledObservationCount: Int
    get() = observations.count { it.isDisabledForAdjustment() }

/**
 * The type falls back to a label derived from which measurement fields are set. The note falls
 * back to a fixed message when absent or blank.
 */
val RawProjectFile.grossErrorTreatments: List<GrossErrorTreatmentRecord>
    get() = observations
        .filter { it.isDisabledForAdjustment() }
        .map { observation ->
            GrossErrorTreatmentRecord(
                station = observation.station,
                target = observation.target,
                type = observation.treatmentType?.takeIf { it.isNotBlank() } ?: observation.typeLabel,
                note = observation.treatmentNote?.takeIf { it.isNotBlank() } ?: "已标记为不参与本次平差",
            )
        }

fun RawProjectFile.activeForAdjustment(): RawProjectFile {
    if (disabledObservationCount == 0) return this
    return copy(observations = observations.filterNot { it.isDisabledForAdjustment() })
}

// Disables only the first still-active observation that matches the gross error record.
fun RawProjectFile.disablingFirstObservation(matching: GrossErrorRecord, note: String): RawProjectFile {
    // Because matches that are already disabled are skipped, calling this twice with the same
    // record disables the second matching observation.
    var changed = false
    val nextObservations = observations.map { observation ->
        if (!changed && observation.matches(matching) && !observation.isDisabledForAdjustment()) {
            changed = true
            observation.copy(
                isDisabled = true,
                treatmentNote = note,
                treatmentType = matching.kind.title,
            )
        } else {
            observation
        }
    }
    return if (changed) copy(observations = nextObservations) else this
}

fun RawProjectFile.restoringDisabledObservations(): RawProjectFile {
    if (disabledObservationCount == 0) return this
    return copy(
        observations = observations.map { observation ->
            if (observation.isDisabledForAdjustment()) {
                observation.copy(
                    isDisabled = false,
                    treatmentNote = null,
                    treatmentType = null,
                )
            } else {
                observation
            }
        },
    )
}

private fun RawObservation.matches(record: GrossErrorRecord): Boolean {
    // Names match ignoring case, and the observation must carry a value of the record's kind. For
    // example, a Distance record matches if either distance or slopeDistance is set.
    if (!station.equals(record.station, ignoreCase = true) || !target.equals(record.target, ignoreCase = true)) return false
    return when (record.kind) {
        ObservationKind.Direction -> direction != null
        ObservationKind.Distance -> distance != null || slopeDistance != null
        ObservationKind.Height -> height != null || vangle != null
    }
}

private val RawObservation.typeLabel: String
    get() = when {
        // Order decides mixed observations: one with both direction and distance is labelled
        // Direction.
        direction != null -> ObservationKind.Direction.title
        distance != null || slopeDistance != null -> ObservationKind.Distance.title
        height != null || vangle != null -> ObservationKind.Height.title
        else -> "观测"
    }
