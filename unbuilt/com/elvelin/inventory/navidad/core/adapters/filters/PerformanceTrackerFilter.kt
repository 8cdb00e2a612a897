package com.elvelin.inventory.navidad.core.adapters.filters

import com.elvelin.felis.core.performance.PerformanceTracker
import com.elvelin.felis.core.util.TimeUtil
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdapterFilters
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * [PerformanceTracker] Helper Filter
 *
 * Reports tracking events to the tracker with the call count and average dispatch duration
 * of each filter, measured during a 30 second window.
 */
class PerformanceTrackerFilter(
    private val adapter: AdapterFilter,
    private val performanceTracker: PerformanceTracker,
) :
    AdapterFilter {

    override val adapterFilterType = adapter.adapterFilterType
    override val filterReason = adapter.filterReason

    override fun isFiltered(adapterFilterContext: AdapterFilterContext): Boolean {
        val elapsedTime = TimeUtil.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
        // The window is shared by every instance: startTime and reported live in the companion.
        // Only calls within 30 seconds of companion initialisation are timed, and none after the
        // report has gone out.
        if (!reported.get() && elapsedTime - startTime <= COLLECT_TIME) {
            val startMark = TimeSource.Monotonic.markNow()
            val result = adapter.isFiltered(adapterFilterContext)
            val elapsed = startMark.elapsedNow()
            // Keyed by filter type name, so instances of the same type add to one entry.
            recordMeasurement(adapter.adapterFilterType.name, elapsed)
            return result
        }

        // Reached on every call after the window, but reportEvent sends only once. Later calls
        // just delegate untimed.
        reportEvent(performanceTracker)
        return adapter.isFiltered(adapterFilterContext)
    }

    /**
     * Update measurement in collection for a filter
     */
    private fun recordMeasurement(filterName: String, execTime: Duration) {
        var result = measurements[filterName]
        if (result == null) {
            val candidate = AtomicInteger(0) to AtomicLong(0)
            // If another thread inserted first, its pair is used so that no counts are lost.
            result = measurements.putIfAbsent(filterName, candidate) ?: candidate
        }

        val (count, average) = result
        // Locks on the AtomicLong so the count increment and average update happen together. The
        // atomics alone would let concurrent updates mix.
        synchronized(average) {
            val markCount = count.incrementAndGet()
            val currentAverage = average.get().toDouble()
            // Running mean avg + (x - avg) / n, rounded to whole milliseconds at each step.
            // Example: avg 4, n becomes 3, x 10 gives 4 + 6 / 3 = 6.
            average.set((currentAverage + (execTime.toDouble(DurationUnit.MILLISECONDS) - currentAverage) / markCount).roundToLong())
        }
    }

    companion object {
        private val COLLECT_TIME = 30.toDuration(DurationUnit.SECONDS)

        private val startTime = TimeUtil.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)

        // filterName mapped to mark count, and average milliseconds execution duration
        private val measurements = ConcurrentHashMap<String, Pair<AtomicInteger, AtomicLong>>()

        private val reported = AtomicBoolean(false)

        /**
         * Generate the final report for tracking
         * At the first call of this method, the flag [reported] will change state,
         * allowing only this call to report.  Subsequent calls report nothing
         */
        private fun reportEvent(performanceTracker: PerformanceTracker) {
            // Only the first caller wins the flag, even under concurrent calls.
            if (reported.compareAndSet(false, true)) {
                measurements.forEach { (name, result) ->
                    performanceTracker.reportTracking("Filter[$name]Count", result.first.get())
                    performanceTracker.reportTracking("Filter[$name]Avg", result.second.get())
                }
            }
        }
    }
}
