/*
 * Drives safeParallelForEachWithProgress with a tracker that appends each report to a list, then
 * checks which items ran and what was reported. Copy-on-write lists hold the results because
 * worker threads add to them at the same time.
 */
package hydraulic.utils.concurrency

import dev.progress4j.api.ProgressReport
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.*

class SafeParallelForEachWithProgressTest {
    private val reports = CopyOnWriteArrayList<ProgressReport>()
    private val tracker = ProgressReport.Tracker { reports += it }
    private val runs = CopyOnWriteArrayList<Int>()

    @Test
    fun reportsMessageTotalAndFinishedCount() {
        val threads = CopyOnWriteArrayList<Thread>()
        val items = (1..40).toList()
        items.safeParallelForEachWithProgress(tracker, "work") {
            threads += Thread.currentThread()
            // Keeps each item busy long enough for the work to spread over several threads.
            Thread.sleep(5)
            runs += it
        }
        assertEquals(items, runs.sorted())
        assertTrue(threads.toSet().size > 1)
        assertTrue(reports.all { it.message == "work" && it.expectedTotal == 40L })
        val counts = reports.map { it.completed }
        // Forty items yield at least 41 reports: index 0 starts at 0, index 40 ends at 40, and
        // index 39 lies strictly between.
        assertTrue(counts[0] == 0L && counts[39] in 1..39 && counts[40] == 40L)
    }

    @Test
    fun namesEachPathWithoutMessage() {
        listOf(Path.of("a", "x"), Path.of("y")).safeParallelForEachWithProgress(tracker) {}
        val names = reports.map { it.message }
        // Without a message, each path reports its last part, so a/x shows as x; the third report
        // reuses the second one's name.
        assertEquals(setOf("x", "y"), names.take(2).toSet())
        assertEquals(names[1], names[2])
    }

    @Test
    fun runsEveryItemWithoutTracker() {
        listOf(1, 2).safeParallelForEachWithProgress(null) { runs += it }
        assertEquals(listOf(1, 2), runs.sorted())
    }

    @Test
    fun emptyCollectionAndThrowingAction() {
        emptyList<Int>().safeParallelForEachWithProgress(tracker) { fail() }
        // Empty input gives no report at all, not even a starting one.
        assertTrue(reports.isEmpty())
        assertFailsWith<IllegalStateException> {
            listOf(1, 2).safeParallelForEachWithProgress(tracker) { check(it != 2) }
        }
        // A running item may report after it.
        assertTrue(reports.any { it.completed == 2L })
    }
}
