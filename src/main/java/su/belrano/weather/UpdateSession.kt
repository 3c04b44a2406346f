/*
 * Runs the update flow as a small state machine shown to at most one listener. check() fetches a
 * manifest on a single worker thread, and download() fetches the file for the manifest it found.
 * The worker never calls publish itself; results and progress are posted to the main looper, where
 * state is replaced and the listener is called. cancel() and close() signal the worker through a
 * shared atomic flag.
 */
package su.belrano.weather

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class UpdateSession(private val context: Context) {
    enum class Phase { IDLE, CHECKING, AVAILABLE, DOWNLOADING, READY, ERROR, CURRENT }
    data class State(val phase: Phase, val message: String, val manifest: UpdateManifest? = null)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val cancelled = AtomicBoolean(false)
    private var listener: ((State) -> Unit)? = null
    var state = State(Phase.IDLE, ""); private set
    private var closed = false
    /**
     * Delivers the current state at once, so a newly attached listener starts in sync.
     */
    fun attach(callback: (State) -> Unit) { listener = callback; callback(state) }
    fun detach() { listener = null }
    /**
     * After close, posts still arriving from the worker change nothing.
     */
    private fun publish(value: State) { if (closed) return; state = value; listener?.invoke(value) }

    fun check() {
        // Ignores a new check while a check or download is running.
        if (state.phase == Phase.CHECKING || state.phase == Phase.DOWNLOADING) return
        publish(State(Phase.CHECKING, "Проверка версии…"))
        worker.execute {
            val result = AppUpdateChecks.check(context, false).map { requireNotNull(it) }
            main.post {
                result.onSuccess { manifest ->
                    val current = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                    // An equal code reports the latest version; a lower server code is also
                    // CURRENT, so an older build is never offered.
                    if (manifest.versionCode <= current) publish(State(Phase.CURRENT,
                        if (manifest.versionCode == current) "Установлена последняя версия." else "На сервере более старая версия; обновление не предлагается."))
                    else publish(State(Phase.AVAILABLE, "Доступна версия ${manifest.versionName} (${manifest.versionCode})\nРазмер: ${manifest.sizeBytes} байт\nДата: ${manifest.publishedAt}\n" + manifest.notes.joinToString("\n") { "• $it" }, manifest))
                }
                result.onFailure {
                    publish(State(Phase.ERROR, "Не удалось проверить обновления. Проверьте сеть и повторите попытку."))
                }
            }
        }
    }

    fun download() {
        val manifest = state.manifest ?: return
        // A retry is allowed from ERROR only when that error kept a manifest, meaning a failed
        // download; a failed check has none and returns above.
        if (state.phase != Phase.AVAILABLE && state.phase != Phase.ERROR) return
        // Cleared so that a cancel from an earlier download does not stop this one.
        cancelled.set(false)
        publish(State(Phase.DOWNLOADING, "Подготовка и загрузка…", manifest))
        worker.execute {
            // Written only on the worker thread. A post goes out only when the whole percent
            // changes, e.g. sizeBytes 2000 and done 1000 give 50.
            var last = -1
            val result = runCatching {
                UpdateClient.download(context, manifest, cancelled::get) { done ->
                    val percent = (done * 100 / manifest.sizeBytes).toInt()
                    if (percent != last) {
                        last = percent
                        // The phase check keeps a late progress post from overwriting READY or
                        // ERROR. 100% means every byte has arrived and only verification is left.
                        main.post { if (state.phase == Phase.DOWNLOADING) publish(State(Phase.DOWNLOADING, if (percent == 100) "Проверка файла…" else "Загрузка: $percent%", manifest)) }
                    }
                }
            }
            main.post {
                result.onSuccess { publish(State(Phase.READY, "Файл проверен и готов к установке.", manifest)) }
                result.onFailure {
                    // The flag tells a user cancel apart from a network or verification failure.
                    publish(State(Phase.ERROR, if (cancelled.get()) "Загрузка отменена." else "Не удалось загрузить или проверить обновление. Проверьте соединение и повторите.", manifest))
                }
            }
        }
    }

    /**
     * Only the message changes; the phase stays DOWNLOADING until the worker's failure is posted
     * as ERROR.
     */
    fun cancel() { cancelled.set(true); if (state.phase == Phase.DOWNLOADING) publish(state.copy(message = "Отмена…")) }
    /**
     * closed is set first, so nothing posted by the interrupted worker is published.
     */
    fun close() { closed = true; listener = null; cancelled.set(true); worker.shutdownNow() }
}
