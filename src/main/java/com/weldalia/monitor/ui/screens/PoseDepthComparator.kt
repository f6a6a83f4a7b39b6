/*
 * Sorts tagged projection lists by their mean point depth, lowest first.
 */
package com.weldalia.monitor.ui.screens

internal class PoseDepthComparator<T> : Comparator<Pair<T, List<PoseProjection>>> {
    /**
     * An empty list averages to NaN, which compareValues ranks above every number, so it sorts
     * last.
     */
    override fun compare(
        a: Pair<T, List<PoseProjection>>,
        b: Pair<T, List<PoseProjection>>
    ): Int = compareValues(
        a.second.map { it.depth }.average(),
        b.second.map { it.depth }.average()
    )
}
