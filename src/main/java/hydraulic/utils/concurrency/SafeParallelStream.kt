/*
 * Extends any collection with a parallel stream of its items by delegating straight to
 * parallelStream().
 */
package hydraulic.utils.concurrency

import java.util.stream.Stream

fun <T> Collection<T>.safeParallelStream(): Stream<T> = parallelStream()
