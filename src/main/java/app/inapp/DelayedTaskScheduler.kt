/*
 * Runs delayed tasks on one shared background thread; each delay is in seconds, and the returned
 * future can cancel or observe the task.
 */
package app.inapp

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal object DelayedTaskScheduler {
    /**
     * With a single thread, tasks never run at the same time and run in order of when they fall
     * due.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()

    fun scheduleTask(delay: Long, runnable: Runnable): ScheduledFuture<*> {
        return executor.schedule(
            /* command = */ runnable,
            /* delay = */ delay,
            /* unit = */ TimeUnit.SECONDS
        )
    }
}
