/*
 * Refines another comparator: its result wins, and only its ties fall back to standardized
 * residual, largest first.
 */
package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.GrossErrorRecord

private class StandardizedResidualComparator(
    private val previous: Comparator<GrossErrorRecord>,
) : Comparator<GrossErrorRecord> {
    override fun compare(a: GrossErrorRecord, b: GrossErrorRecord): Int {
        val levelResult = previous.compare(a, b)
        // Arguments are swapped for descending order.
        return if (levelResult != 0) levelResult
        else compareValues(b.standardizedResidual, a.standardizedResidual)
    }
}
