/*
 * Runs automatic update checks as a scheduled job on the shared single-thread executor.
 */
package su.belrano.weather

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateJob : JobService() {
    private var cancelled = AtomicBoolean(false)
    override fun onStartJob(params: JobParameters): Boolean {
        // Each start gets a fresh flag, captured as signal, so stopping one run cannot mark a
        // later one as cancelled.
        cancelled = AtomicBoolean(false)
        val signal = cancelled
        AppUpdateChecks.executor.execute {
            AppUpdateChecks.check(applicationContext, true) { signal.get() }
            // A stopped run does not report finishing.
            if (!signal.get()) jobFinished(params, false)
        }
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean {
        cancelled.set(true)
        return false
    }
}
