/*
 * Runs the widget end to end under Robolectric against a local WeatherServer that rereads
 * readings.json on each request. Each test rewrites that file or deletes it, or closes the server,
 * and then checks the configure screen, the rendered widget, the scheduled job or WeatherStore.
 * Host supplies the app, widget creation, view lookup and waiting, and configured() puts a widget
 * through its configure screen before most checks.
 */
package su.belrano.weather

import android.app.Activity
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WeatherServer
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var readings: File
    private lateinit var server: WeatherServer
    private val app get() = Host.app

    /**
     * Every row gets category Погода and status fresh, and the value is inserted raw, so a string
     * value such as station.code must come already quoted.
     */
    private fun p(id: String, name: String, value: Any?, unit: String = "") =
        """{"id":"$id","name":"$name","category":"Погода","value":$value,"unit":"$unit","observed_at":null,"status":"fresh","period_date":null}"""

    /**
     * The server rereads this file on each request, so a rewrite changes only what the next fetch
     * returns; withPressure = false drops temp.press.
     */
    private fun write(temp: Double = -3.4, light: Double = 12.0, withPressure: Boolean = true) = readings.writeText(
        listOfNotNull(
            p("temp.temp", "Температура", temp, "°C"),
            p("temp.press", "Давление", 748.2, "мм рт. ст.").takeIf { withPressure },
            p("meteochina.light_klux", "Освещённость", light, "клк"),
            p("station.code", "Код станции", "\"A1\""),
        ).joinToString(prefix = "[", postfix = "]"),
    )

    @Before fun start() {
        readings = folder.newFile("readings.json")
        write()
        server = Host.weatherServer(readings)
    }

    /**
     * Frees the server's port after each test, including tests that already closed it themselves.
     */
    @After fun stop() = server.close()

    /**
     * Adds a widget, ticks the named parameters in order, saves and delivers the widget update.
     */
    private fun configured(vararg names: String): Int {
        val (id, configure) = Host.addWidget()
        val screen = configure.get().window.decorView
        names.forEach { Host.find<CheckBox>(screen, it).performClick() }
        Host.find<Button>(screen, "Сохранить").performClick()
        Host.update(id)
        return id
    }

    private fun text(id: Int, view: Int) = Host.widget(id).findViewById<TextView>(view).text.toString()

    /**
     * Builds each row from the collection adapter's view, giving its texts in order: name, reading
     * and a status column.
     */
    private fun rows(id: Int) = Host.rows(id).let { list -> List(list.adapter.count) { Host.texts(list.adapter.getView(it, null, list)) } }

    private fun click(id: Int, view: Int) {
        Host.widget(id).findViewById<Button>(view).performClick()
        // Settles before returning so the widget is read after the click's work has finished.
        Host.settle()
    }

    @Test fun configureSavesTheChosenRowsInTheirOrder() {
        val (id, configure) = Host.addWidget()
        val activity = configure.get()
        val screen = activity.window.decorView
        // Checks Давление, Температура and Код станции in that order, then moves Температура above
        // Давление and removes Код станции, leaving temperature then pressure as the saved order.
        listOf("Давление", "Температура", "Код станции").forEach { Host.find<CheckBox>(screen, it).performClick() }
        Host.all(screen).first { it.contentDescription == "Выше: Температура" }.performClick()
        Host.all(screen).first { it.contentDescription == "Удалить: Код станции" }.performClick()
        val search = Host.all(screen).filterIsInstance<EditText>().single()
        // The leading space in the query is trimmed, so only Давление matches; the filter keeps
        // parameter rows, which contain " — ".
        search.setText(" дав")
        assertEquals(listOf("Давление — 748,2 мм рт. ст. • Актуально"), Host.texts(screen).filter { " — " in it })
        search.setText("")
        // All four parameters are in Погода, so collapsing that group hides every row.
        Host.find<Button>(screen, "▾ Погода").performClick()
        assertEquals(emptyList<String>(), Host.texts(screen).filter { " — " in it })
        Host.find<Button>(screen, "Сохранить").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        Host.update(id)
        // Fresh data leaves the row's third text empty.
        assertEquals(listOf(listOf("Температура", "-3,4 °C", ""), listOf("Давление", "748,2 мм рт. ст.", "")), rows(id))
    }

    @Test fun rotationKeepsGroupsExpandedUntilTheUserCollapsesThem() {
        val loading = CountDownLatch(1)
        // A task waits on the latch on the provider's executor, so the configure screen is
        // recreated while that task is still pending.
        WeatherWidgetProvider.executor.execute { loading.await() }
        val configure = Host.configure(1).recreate()
        loading.countDown()
        Host.settle()
        // The group is expanded (▾) after loading, and after collapsing and recreating, the lookup
        // of ▸ Погода is the only check.
        Host.find<Button>(configure.get().window.decorView, "▾ Погода").performClick()
        configure.recreate()
        Host.settle()
        Host.find<Button>(configure.get().window.decorView, "▸ Погода")
    }

    @Test fun failedLoadKeepsTheStoredChoiceAndCancelDropsTheWidget() {
        val id = configured("Температура")
        // With the file gone the server answers 500, so the configure screen's load fails.
        readings.delete()
        val activity = Host.configure(id).get()
        Host.settle()
        val screen = activity.window.decorView
        assertTrue(Host.texts(screen).first().startsWith("Не удалось загрузить"))
        assertFalse(Host.find<Button>(screen, "Сохранить").isEnabled)
        Host.find<Button>(screen, "Отмена").performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Cancelling leaves the choice saved earlier untouched.
        assertEquals(listOf("temp.temp"), WeatherStore.selected(app, id))
    }

    @Test fun widgetShowsTemperaturePressureAndDayOrNight() {
        // Light 0 gives Ночь and the moon icon, and the header fields fill even with no rows
        // chosen.
        write(temp = 3.0, light = 0.0)
        val id = configured()
        assertEquals(listOf("+3,0 °C", "748,2 мм рт. ст.", "Ночь"), listOf(R.id.temperature, R.id.pressure, R.id.day_night).map { text(id, it) })
        val icon = Host.widget(id).findViewById<ImageView>(R.id.weather_icon)
        assertEquals(R.drawable.icon_moon, shadowOf(icon.drawable).createdFromResId)
        assertTrue(text(id, R.id.updated).startsWith("Обновлено "))
    }

    @Test fun refreshButtonFetchesAgainAndMarksTheCacheWhenOffline() {
        val id = configured("Температура")
        write(temp = 5.0)
        click(id, R.id.refresh)
        assertEquals("+5,0 °C", text(id, R.id.temperature))
        // With the server closed, the refresh keeps the +5,0 °C reading and marks both the header
        // line and the row as cache.
        server.close()
        click(id, R.id.refresh)
        assertEquals("+5,0 °C", text(id, R.id.temperature))
        assertTrue(text(id, R.id.updated).endsWith(" • Нет связи — кэш"))
        assertEquals("Нет связи — кэш", rows(id).single()[2])
    }

    @Test fun weatherJobRunsEvery15MinutesAndRefreshes() {
        val id = configured()
        // 900_000 ms is 15 minutes, the interval of the pending job with id 40271.
        assertEquals(900_000L, app.getSystemService(JobScheduler::class.java).getPendingJob(40271).intervalMillis)
        write(temp = 7.0)
        Host.runJob(WeatherJob::class.java, 40271)
        assertEquals("+7,0 °C", text(id, R.id.temperature))
    }

    @Test fun settingsButtonOpensTheConfigureScreenForThatWidget() {
        val id = configured()
        click(id, R.id.settings)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WeatherConfigActivity::class.java.name, intent.component?.className)
        assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The settings intent starts the configure activity directly, with no action, carrying
        // only the widget id.
        assertNull(intent.action)
    }

    @Test fun rowTapOpensTheHistoryPageOnlyForParametersThatHaveOne() {
        val id = configured("Температура", "Код станции")
        val list = Host.rows(id)
        Host.tapRow(list, 0)
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://weather.example/temp.php", page.dataString)
        Host.tapRow(list, 1)
        // station.code has no history route, so tapping its row starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun deletingTheWidgetForgetsItsChoice() {
        val id = configured("Температура")
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, WeatherWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        )
        Host.settle()
        assertEquals(emptyList<String>(), WeatherStore.selected(app, id))
    }

    @Test fun refreshDropsChosenParametersThatTheServerNoLongerOffers() {
        val id = configured("Давление", "Температура")
        // Pressure drops out of the next response, so the refresh removes it from the saved
        // choice.
        write(withPressure = false)
        assertTrue(WeatherStore.refresh(app).isSuccess)
        assertEquals(listOf("temp.temp"), WeatherStore.selected(app, id))
    }

    @Test fun failedRefreshKeepsTheLastSnapshotAndGoesOffline() {
        configured()
        // A parameter missing its fields and then a deleted file (a 500 answer) must each fail
        // while keeping the last snapshot and the offline mark.
        for (broken in listOf("""[{"id":"x"}]""", null)) {
            if (broken == null) readings.delete() else readings.writeText(broken)
            assertTrue(WeatherStore.refresh(app).isFailure)
            assertEquals("Температура", WeatherStore.snapshot(app)?.parameters?.first()?.name)
            assertTrue(WeatherStore.isOffline(app))
        }
        // This is read after the 500 case, the last refresh in the loop.
        assertEquals("IllegalArgumentException", WeatherStore.lastError(app))
    }

    @Test fun savedSelectionKeepsKnownIdsOnceInOrder() {
        // configured() fetches temp.press and temp.temp first; gone is dropped, and the repeated
        // temp.press keeps its first place.
        configured()
        assertEquals(
            listOf("temp.press", "temp.temp"),
            WeatherStore.saveSelection(app, 9, listOf("temp.press", "gone", "temp.temp", "temp.press")),
        )
    }
}
