package su.belrano.weather

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val res = File("target/res")
    private lateinit var served: File
    private lateinit var server: UpdateServer
    private val app get() = Host.app
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun start() {
        served = folder.newFile("served.apk")
        File(res, "weather-app.apk").copyTo(served, overwrite = true)
        server = Host.updateServer(served)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() = server.close()

    private fun automaticCheck() {
        AppUpdateChecks.prefs(app).edit().putLong("last_attempt", 0).apply()
        Host.runJob(AppUpdateJob::class.java, 40272)
    }

    private fun press(screen: UpdateActivity, button: String, until: String) {
        Host.find<Button>(screen.window.decorView, button).performClick()
        Host.await { Host.texts(screen).any { it.startsWith(until) } }
    }

    @Test fun automaticCheckNotifiesOnceOfANewerVersion() {
        AppUpdateChecks.schedule(app)
        assertEquals(86_400_000L, app.getSystemService(JobScheduler::class.java).getPendingJob(40272).intervalMillis)
        automaticCheck()
        assertEquals(listOf("Версия 2.0"), notifications.map { shadowOf(it).contentText.toString() })
        assertEquals(UpdateActivity::class.java.name, shadowOf(notifications.single().contentIntent).savedIntent.component?.className)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        automaticCheck()
        assertTrue(notifications.isEmpty())
    }

    @Test fun automaticCheckStaysQuietWhenPostponedDisabledOrNotDue() {
        val offered = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        press(offered, "Проверить", "Позже")
        Host.find<Button>(offered.window.decorView, "Позже").performClick()
        assertTrue(offered.isFinishing)
        automaticCheck()
        AppUpdateChecks.prefs(app).edit().putLong("postponed_code", 0).apply()
        val automatic = Host.find<CheckBox>(Robolectric.buildActivity(UpdateActivity::class.java).setup().get().window.decorView, "Проверять")
        automatic.performClick()
        assertNull(app.getSystemService(JobScheduler::class.java).getPendingJob(40272))
        automaticCheck()
        automatic.performClick()
        AppUpdateChecks.prefs(app).edit().putLong("last_attempt", System.currentTimeMillis()).apply()
        Host.runJob(AppUpdateJob::class.java, 40272)
        assertTrue(notifications.isEmpty())
        automaticCheck()
        assertEquals(1, notifications.size)
    }

    @Test fun manualCheckTellsAvailableCurrentAndErrorAndOutlivesARotation() {
        val controller = Robolectric.buildActivity(UpdateActivity::class.java).setup()
        press(controller.get(), "Проверить", "Загрузить")
        val screen = controller.recreate().get()
        assertTrue(Host.texts(screen).first().startsWith("Доступна версия 2.0 (2)"))
        File(res, "app.apk").copyTo(served, overwrite = true)
        press(screen, "Проверить", "Установлена последняя версия.")
        served.delete()
        press(screen, "Проверить", "Не удалось проверить обновления.")
        assertFalse(Host.texts(screen).contains("Загрузить"))
    }

    @Test fun downloadIsVerifiedThenHandedToTheInstaller() {
        val screen = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        press(screen, "Проверить", "Загрузить")
        press(screen, "Загрузить", "Установить")
        Host.find<Button>(screen.window.decorView, "Установить").performClick()
        val install = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(served.readBytes(), app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        // The document was fetched before the served file changed, so its bytes no longer match.
        press(screen, "Проверить", "Загрузить")
        served.appendBytes(byteArrayOf(0))
        press(screen, "Загрузить", "Не удалось загрузить или проверить обновление.")
        assertTrue(Host.texts(screen).contains("Загрузить"))
        assertFalse(File(app.cacheDir, "weather-update.apk").exists())
    }

    @Test fun providerServesOnlyTheUpdateFileReadOnly() {
        File(app.cacheDir, "weather-update.apk").writeBytes(byteArrayOf(1, 2, 3))
        val uri = Uri.parse("content://su.belrano.weather.updates/weather-update.apk")
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("weather-app.apk", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(3L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertNull(runCatching { app.contentResolver.openOutputStream(uri) }.getOrNull())
        assertNull(runCatching { app.contentResolver.openInputStream(Uri.parse("content://su.belrano.weather.updates/other.apk")) }.getOrNull())
    }

    @Test fun downloadRefusesPackagesThatAreUnsignedOrSignedByAnotherKey() {
        val manifest = UpdateClient.manifest()
        for ((file, error) in listOf("update-unsigned.apk" to "Некорректный APK", "foreign.apk" to "Подпись не совпадает")) {
            File(res, file).copyTo(served, overwrite = true)
            val bytes = served.readBytes()
            val sha = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val result = runCatching { UpdateClient.download(app, manifest.copy(sha256 = sha, sizeBytes = bytes.size.toLong()), { false }) {} }
            assertEquals(error, result.exceptionOrNull()?.message)
            assertFalse(File(app.cacheDir, "weather-update.apk").exists())
        }
    }
}
