package su.belrano.weather

object UpdateCheckPolicy {
    /**
     * An update is available only when the checked versionCode is above the installed one.
     */
    fun available(checked: Long, current: Long) = checked > current

    /**
     * Due once the AppUpdateJob period, one day, has passed since the last attempt.
     */
    fun due(now: Long, lastAttempt: Long) = now - lastAttempt >= 86_400_000L

    /**
     * A version is announced once: not again after its notification, and not after the user
     * postponed it.
     */
    fun shouldNotify(code: Long, current: Long, notified: Long, postponed: Long) =
        available(code, current) && code != notified && code != postponed
}
