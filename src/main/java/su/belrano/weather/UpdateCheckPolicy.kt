package su.belrano.weather

object UpdateCheckPolicy {
    /**
     * The AppUpdateJob period, one day.
     */
    const val CHECK_PERIOD_MILLIS = 86_400_000L

    /**
     * An update is available only when the checked versionCode is above the installed one.
     */
    fun available(checked: Long, current: Long) = checked > current

    /**
     * Due once the AppUpdateJob period has passed since the last attempt.
     */
    fun due(now: Long, lastAttempt: Long) = now - lastAttempt >= CHECK_PERIOD_MILLIS

    /**
     * A version is announced once: not again after its notification, and not after the user
     * postponed it.
     */
    fun shouldNotify(code: Long, current: Long, notified: Long, postponed: Long) =
        available(code, current) && code != notified && code != postponed
}
