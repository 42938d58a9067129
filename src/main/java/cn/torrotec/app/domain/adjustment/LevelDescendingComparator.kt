/*
 * Sorts gross error records by level, highest enum ordinal first; ties compare equal.
 */
package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.GrossErrorRecord

private class LevelDescendingComparator : Comparator<GrossErrorRecord> {
    override fun compare(a: GrossErrorRecord, b: GrossErrorRecord): Int =
        compareValues(b.level.ordinal, a.level.ordinal)
}
