// Stand-in for progress4j's ProgressReport: only the members called here.
package dev.progress4j.api

/**
 * Immutable progress snapshot: the with-methods return altered copies, and create starts completed
 * at zero.
 */
data class ProgressReport(val message: String?, val completed: Long, val expectedTotal: Long) {
    fun withCompleted(completed: Long) = copy(completed = completed)
    fun withMessage(message: String?) = copy(message = message)
    fun interface Tracker {
        fun report(report: ProgressReport)
    }
    companion object {
        fun create(message: String?, expectedTotal: Long) = ProgressReport(message, 0, expectedTotal)
    }
}
