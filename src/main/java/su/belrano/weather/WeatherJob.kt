/*
 * A periodic job that refreshes the stored weather and then redraws every widget, working on
 * WeatherWidgetProvider's shared executor.
 */
package su.belrano.weather

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

class WeatherJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        WeatherWidgetProvider.executor.execute {
            WeatherStore.refresh(applicationContext)
            WeatherWidgetProvider.renderAll(applicationContext)
            jobFinished(params, false)
        }
        // True tells the scheduler the work continues off the main thread; jobFinished ends it
        // without a reschedule request.
        return true
    }

    /**
     * True asks for a reschedule if the system stops the job early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Skipping when job 40271 is already pending keeps repeated calls from resetting the
            // period.
            if (scheduler.getPendingJob(40271) != null) return
            // Runs every 900000 ms (15 minutes) on any network and persists across reboots.
            scheduler.schedule(
                JobInfo.Builder(40271, ComponentName(context, WeatherJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(900_000L)
                    .setPersisted(true)
                    .build(),
            )
        }
    }
}
