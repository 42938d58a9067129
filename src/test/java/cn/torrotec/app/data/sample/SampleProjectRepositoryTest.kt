/*
 * Loads the bundled sample projects through SampleProjectRepository under Robolectric, which
 * supplies the application context. It checks each sample's summary, then runs every sample
 * through LocalAdjustmentEngine to confirm the adjustment completes with its closures inside their
 * limits.
 */
package cn.torrotec.app.data.sample

import androidx.test.core.app.ApplicationProvider
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SampleProjectRepositoryTest {
    private val repository = SampleProjectRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun shippedSamplesLoadWithSummaries() {
        // Keyed by project name, so the map check below also shows that the four names are
        // distinct.
        val entries = repository.loadEntries().associateBy { it.summary.projectName }
        assertEquals(
            mapOf("水准网示例" to "水准网", "测角网示例" to "测角网", "导线网示例" to "导线水准网", "图根控制网示例" to "图根控制网"),
            entries.mapValues { it.value.summary.networkType },
        )
        val leveling = entries.getValue("水准网示例").summary
        assertEquals(listOf(6, 8, 2), listOf(leveling.stationCount, leveling.observationCount, leveling.knownPointCount))
        assertEquals("水准网示例", repository.loadFirstLevelingProject()?.projectName)
        // Every sample runs the real adjustment, with closures inside their limits.
        entries.values.forEach { entry ->
            val result = LocalAdjustmentEngine().compute(entry.project)
            assertTrue(result.message, result.message.contains("平差完成"))
            assertTrue(entry.fileName, result.closureRecords.isNotEmpty())
            // Takes the first non-null of the angle, height and log closures; a record with none
            // of them counts as 0.
            assertTrue(entry.fileName, result.closureRecords.all { abs(it.angleClosure ?: it.hClosure ?: it.logClosure ?: 0.0) <= it.limit })
        }
    }
}
