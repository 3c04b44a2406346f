/*
 * Runs and schedules background checks for a newer app version, keeping all their state in one
 * private preferences file. setEnabled and schedule register or cancel one persisted periodic job,
 * and AppUpdateJob runs check from that job. check fetches the manifest through UpdateClient,
 * records the fetched code and name, and may post a notification through notifyAvailable.
 * availableName reads the recorded values back, and postpone stores a code for shouldNotify to
 * consider and removes the notification. Checks share one lock, so they never overlap.
 */
package su.belrano.weather

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppUpdateChecks {
    const val PREFS = "app_update_checks"
    private const val JOB_ID = 40272
    /**
     * Reusing the job id works because job ids and notification ids are separate namespaces.
     */
    private const val NOTIFICATION_ID = JOB_ID
    private const val CHANNEL = "weather_app_updates"
    private val lock = Any()
    /**
     * AppUpdateJob uses this to run checks off the main thread, and its single thread runs queued
     * checks one after another.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Automatic checks are on when the key was never written.
     */
    fun enabled(c: Context) = prefs(c).getBoolean("automatic", true)

    fun setEnabled(c: Context, enabled: Boolean) {
        prefs(c).edit().putBoolean("automatic", enabled).apply()
        if (enabled) schedule(c)
        else c.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
    }

    fun schedule(c: Context) {
        if (!enabled(c)) return
        val scheduler = c.getSystemService(JobScheduler::class.java)
        // Schedules only when no job with this id is pending, so repeated calls keep the existing
        // job.
        if (scheduler.getPendingJob(JOB_ID) == null) {
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(c, AppUpdateJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(UpdateCheckPolicy.CHECK_PERIOD_MILLIS)
                    .setPersisted(true).build()
            )
        }
    }

    fun availableName(c: Context): String? {
        val p = prefs(c)
        // This is 0 before any successful check, and the name is returned only when the policy
        // reports the recorded code as available over the installed one.
        val checked = p.getLong("checked_code", 0)
        val current = c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
        return p.getString("checked_name", null)
            .takeIf { UpdateCheckPolicy.available(checked, current) }
    }

    fun postpone(c: Context, code: Long) {
        prefs(c).edit().putLong("postponed_code", code).apply()
        c.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }

    // Returns the fetched manifest, or null when the check was skipped or cancelled.
    fun check(c: Context, automatic: Boolean, cancelled: () -> Boolean = { false }): Result<UpdateManifest?> =
        synchronized(lock) {
            // The lock is held through the network fetch, so a manual and an automatic check never
            // interleave their preference writes.
            val p = prefs(c)
            // A manual check runs unless cancelled. An automatic one is also skipped when disabled
            // or not due since last_attempt. A skip gives success(null), not a failure.
            if (cancelled() || automatic && (!enabled(c) || !UpdateCheckPolicy.due(
                    System.currentTimeMillis(),
                    p.getLong("last_attempt", 0)
                )))
                Result.success(null)
            else {
                // Written before fetching, so a failed fetch still counts toward the next due
                // check.
                p.edit().putLong("last_attempt", System.currentTimeMillis()).apply()
                // Exceptions from the fetch or the package lookup become a failed Result.
                runCatching {
                    val m = UpdateClient.manifest()
                    // Checked again because cancelling or disabling may happen during the fetch,
                    // and nothing is stored then.
                    if (cancelled() || automatic && !enabled(c)) return@runCatching null
                    val current = c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
                    p.edit()
                        .putLong("last_success", System.currentTimeMillis())
                        .putLong("checked_code", m.versionCode)
                        .putString("checked_name", m.versionName)
                        .apply()
                    // Only automatic checks notify, and missing notified or postponed codes are
                    // passed as 0.
                    if (automatic && UpdateCheckPolicy.shouldNotify(
                            m.versionCode,
                            current,
                            p.getLong("notified_code", 0),
                            p.getLong("postponed_code", 0)
                        )
                    ) notifyAvailable(c, m)
                    if (!UpdateCheckPolicy.available(
                            m.versionCode,
                            current
                        )
                    ) c.getSystemService(
                        NotificationManager::class.java
                    ).cancel(NOTIFICATION_ID)
                    m
                }
            }
        }

    private fun notifyAvailable(c: Context, m: UpdateManifest) {
        val manager = c.getSystemService(NotificationManager::class.java)
        // Returns when notifications are blocked or, from Android 13, the notification permission
        // is missing.
        if (!manager.areNotificationsEnabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // Recreating an existing channel keeps the user's settings, so the importance is read back
        // below.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Обновления приложения",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        if (manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE)
            return
        val intent = Intent(c, UpdateActivity::class.java)
        val pending = PendingIntent.getActivity(
            c, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(c, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Доступно обновление Sample Weather")
            .setContentText("Версия ${m.versionName}")
            .setContentIntent(pending)
            .setAutoCancel(true).build()
        try {
            manager.notify(NOTIFICATION_ID, notification)
            // Written only after notify succeeds, and a SecurityException leaves the code
            // unchanged.
            prefs(c).edit().putLong("notified_code", m.versionCode).apply()
        } catch (_: SecurityException) {
        }
    }
}
