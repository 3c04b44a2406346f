package su.belrano.weather

import android.Manifest
import android.app.NotificationManager
import android.widget.Button
import android.widget.CheckBox
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: Robolectric stands in for Android, and this runner does the home screen's part. It
 * starts the stand-in servers, adds one widget, ticks the parameters named by -Dselect on its
 * configure screen and saves, delivers the widget update, binds the widget's list, taps its first
 * row, runs AppUpdateJob as JobScheduler would, and opens the launcher activity to check for,
 * download and install the update, printing what each screen shows.
 * Run by the README's start command only: mvn test -Dtest=HostRunner
 */
@RunWith(RobolectricTestRunner::class)
class HostRunner {
    private fun show(title: String, lines: List<String>) {
        println("\n== $title")
        lines.forEach { println("   | " + it.replace("\n", "\n   | ")) }
    }

    @Test fun run() {
        val readings = File(System.getProperty("readings", "stubs/readings.json"))
        val select = System.getProperty("select", "temp.temp,temp.press,wind.speed").split(',').filter(String::isNotBlank)
        Host.weatherServer(readings).use { weather ->
            Host.updateServer(notes = File(System.getProperty("notes", "stubs/release-notes.txt"))).use { updates ->
                show("Stand-ins", listOf("weather: ${weather.url} ($readings)", "updates: ${updates.versionUrl}"))
                val (id, configure) = Host.addWidget()
                val screen = configure.get().window.decorView
                show("Widget $id added: configure screen", Host.texts(screen))
                val names = WeatherStore.snapshot(Host.app)?.parameters.orEmpty().associate { it.id to it.name }
                select.forEach { names[it]?.let { name -> Host.find<CheckBox>(screen, name).performClick() } }
                show("Ticked $select", Host.texts(screen))
                Host.find<Button>(screen, "Сохранить").performClick()
                println("\n== Saved; result ${shadowOf(configure.get()).resultCode} (-1 is OK)")
                Host.update(id)
                val list = Host.rows(id)
                show("Widget $id", Host.texts(Host.widget(id)))
                show("Widget $id rows (WeatherRowsService)", List(list.adapter.count) { Host.texts(list.adapter.getView(it, null, list)).joinToString(" | ") })
                if (list.adapter.count > 0) {
                    Host.tapRow(list, 0)
                    println("\n== Tapped row 1: opens ${shadowOf(Host.app).nextStartedActivity?.dataString ?: "nothing"}")
                }

                shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                val manager = Host.app.getSystemService(NotificationManager::class.java)
                val notifications = shadowOf(manager)
                repeat(2) {
                    Host.runJob(AppUpdateJob::class.java, 40272)
                    show("AppUpdateJob run ${it + 1}: notifications", notifications.allNotifications.map { n -> "${shadowOf(n).contentTitle}: ${shadowOf(n).contentText}" })
                    // The user dismisses it; the next run does not post it again.
                    manager.cancelAll()
                }
                val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
                show("Launcher activity (UpdateActivity)", Host.texts(update))
                for ((button, until) in listOf("Проверить" to "Загрузить", "Загрузить" to "Установить")) {
                    Host.find<Button>(update.window.decorView, button).performClick()
                    Host.await { Host.texts(update).any { it.startsWith(until) || it.startsWith("Не удалось") } }
                    show("Pressed $button", Host.texts(update))
                    if (Host.texts(update).none { it.startsWith(until) }) return
                }
                Host.find<Button>(update.window.decorView, "Установить").performClick()
                val install = shadowOf(update).nextStartedActivity
                val size = Host.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes().size }
                show("Pressed Установить: handed to the installer", listOf("$install", "read $size bytes from ${install.data}"))
            }
        }
    }
}
