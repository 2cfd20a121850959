/*
 * Runs an action on every element of a collection via safeParallelStream and reports progress to
 * an optional tracker. The public extension builds a base report sized to the collection and
 * passes the stream to a private helper. Before each item's action, the helper sends a report
 * under a shared lock. It counts the item only after its action returns, then sends one closing
 * report with the full total.
 */
package hydraulic.utils.concurrency

import dev.progress4j.api.ProgressReport
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Consumer
import java.util.stream.Stream
import kotlin.concurrent.withLock
import kotlin.io.path.name

@JvmOverloads
fun <T> Collection<T>.safeParallelForEachWithProgress(
    tracker: ProgressReport.Tracker?,
    message: String? = null,
    action: Consumer<T>,
) {
    // An empty collection returns before any stream or report is made, so the tracker hears
    // nothing.
    if (isEmpty()) return
    val stream = safeParallelStream()
    val baseReport = ProgressReport.create(message, size.toLong())
    stream.forEachWithProgress(tracker, baseReport, action)
}

private fun <T> Stream<T>.forEachWithProgress(
    tracker: ProgressReport.Tracker?,
    baseReport: ProgressReport,
    action: Consumer<T>,
) {
    // Without a tracker, items run with no locking, counting or reports.
    if (tracker == null) {
        forEach(action)
        return
    }
    // The lock keeps tracker calls one at a time and guards completed and lastMessage across
    // threads, while the action itself runs outside it.
    val lock = ReentrantLock()
    var completed = 0L
    var lastMessage: String? = null
    try {
        forEach { item ->
            lock.withLock {
                // completed counts only finished actions, so two items starting before either
                // finishes both report 0.
                var report = baseReport.withCompleted(completed)
                // Without a fixed message, show the name of the path being processed.
                if (item is Path && baseReport.message == null) {
                    report = report.withMessage(item.name)
                }
                lastMessage = report.message
                tracker.report(report)
            }
            action.accept(item)
            lock.withLock {
                completed++
            }
        }
    } finally {
        // This runs even when an action throws and reports expectedTotal (3 for three items) with
        // the last message shown.
        tracker.report(
            baseReport
                .withCompleted(baseReport.expectedTotal)
                .withMessage(lastMessage),
        )
    }
}
