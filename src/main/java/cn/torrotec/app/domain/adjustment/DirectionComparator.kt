/*
 * Orders observations by ascending direction; a missing direction sorts as 0.0.
 */
package cn.torrotec.app.domain.adjustment

private class DirectionComparator : Comparator<IosEngineObservation> {
    override fun compare(a: IosEngineObservation, b: IosEngineObservation): Int =
        compareValues(a.direction ?: 0.0, b.direction ?: 0.0)
}
