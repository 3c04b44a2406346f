package su.belrano.weather

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadow.api.Shadow
import stubs.UpdateServer
import stubs.WeatherServer
import java.io.File
import java.security.KeyStore

/**
 * The host's part under Robolectric, which stands in for Android: what the home screen, JobScheduler
 * and the package manager do for the app. The host runner and the tests use it alike.
 */
object Host {
    private val res = File("target/res")
    val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = AppWidgetManager.getInstance(app)
    private var nextWidgetId = 1

    /**
     * Starts the weather stand-in on the readings file and points the app at it.
     */
    fun weatherServer(readings: File) = WeatherServer(readings).also { System.setProperty("weather.url", it.url) }

    /**
     * Starts the update stand-in and points the app at it. The installed app is signed with the key
     * that the build made and signed the served update with.
     */
    fun updateServer(apk: File = File(res, "weather-app.apk"), notes: File = File("stubs/release-notes.txt")): UpdateServer {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(res, "update.jks").inputStream().use { load(it, "weather".toCharArray()) }
        }
        val signing = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature(keys.getCertificate("weather").encoded)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        return UpdateServer(apk, notes).also {
            System.setProperty("updates.version.url", it.versionUrl)
            System.setProperty("updates.apk.url", it.apkUrl)
        }
    }

    /**
     * Opens the widget's configure screen as a launcher does, with ACTION_APPWIDGET_CONFIGURE.
     */
    fun configure(id: Int): ActivityController<WeatherConfigActivity> {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app, WeatherConfigActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        return Robolectric.buildActivity(WeatherConfigActivity::class.java, intent).setup()
    }

    /**
     * Adds a widget as a launcher does: binds a new id to the provider and opens its configure
     * screen.
     */
    fun addWidget(): Pair<Int, ActivityController<WeatherConfigActivity>> {
        val id = nextWidgetId++
        shadowOf(widgets).bindAppWidgetId(id, ComponentName(app, WeatherWidgetProvider::class.java))
        return id to configure(id).also { settle() }
    }

    /**
     * Delivers APPWIDGET_UPDATE for the widget, as the launcher does once it is configured.
     */
    fun update(id: Int) {
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, WeatherWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        settle()
    }

    /**
     * The widget as the home screen shows it.
     */
    fun widget(id: Int): View = shadowOf(widgets).getViewFor(id)

    /**
     * Binds the widget's list to the RemoteViewsService that its views name, as the home screen
     * does, and shows the rows that the service's factory makes.
     */
    fun rows(id: Int): ListView {
        val list = widget(id).findViewById<ListView>(R.id.weather_rows)
        val intent = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        val factory = Robolectric.buildService(WeatherRowsService::class.java, intent).create().get().onGetViewFactory(intent)
        factory.onCreate()
        factory.onDataSetChanged()
        val rows = List(factory.count) {
            checkNotNull(factory.getViewAt(it)).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, list)
        }
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = rows[position]
        }
        return list
    }

    /**
     * Taps a row of the widget's list, as the home screen passes it on.
     */
    fun tapRow(list: ListView, position: Int) {
        // Laid out, the list holds its rows as children, as on the home screen.
        val root = list.rootView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, position.toLong())
        settle()
    }

    /**
     * Starts a job service as JobScheduler would and lets it finish.
     */
    fun runJob(type: Class<out JobService>, jobId: Int) {
        Robolectric.buildService(type).create().get().onStartJob(
            JobParameters(null, null, jobId, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null),
        )
        settle()
    }

    /**
     * Lets the refresh and update workers finish, then runs what they posted to the main thread.
     */
    fun settle() {
        repeat(3) {
            WeatherWidgetProvider.executor.submit {}.get()
            AppUpdateChecks.executor.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Runs the main thread until the condition holds, for work on threads that the app keeps to
     * itself.
     */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The texts of the shown text views, buttons and check boxes, in screen order.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    inline fun <reified T : TextView> find(view: View, text: String): T =
        checkNotNull(all(view).filterIsInstance<T>().firstOrNull { it.text.startsWith(text) }) { "No $text" }

    fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
}
