/*
 * Checks NotifyService's start and stop paths that need no server: a start with no token, the stop
 * action, and the restart scheduled when the task is swiped away. The first test writes no token,
 * so the service must find none and stop. Also holds prefs and workerOf, which the other test
 * classes share.
 */
package ltd.ezai.howg

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The same private preferences file NotifyService uses, named by NotifyService.PREFS.
 */
internal fun prefs() =
    RuntimeEnvironment.getApplication().getSharedPreferences(NotifyService.PREFS, Context.MODE_PRIVATE)

/**
 * Reads the private field named worker by reflection; it breaks if that field is renamed or stops
 * being a Thread.
 */
internal fun workerOf(service: NotifyService) =
    NotifyService::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(service) as Thread

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startWithoutTokenShowsNoticeAndStopsWithoutWorker() {
        val service = Robolectric.buildService(NotifyService::class.java).create().startCommand(0, 1).get()
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("正在连接…", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(shadowOf(service).isStoppedBySelf)
        // NEW means the thread object exists but was never started.
        assertEquals(Thread.State.NEW, workerOf(service).state)
    }

    @Test
    fun stopActionStopsService() {
        // A token is stored so that the stop action, not a missing token, is what ends the
        // service.
        prefs().edit().putString(NotifyService.KEY_TOKEN, "t").commit()
        val stop = Intent(app, NotifyService::class.java).setAction(NotifyService.ACTION_STOP)
        val service = Robolectric.buildService(NotifyService::class.java, stop).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The stop action ends the service without startForeground ever being called.
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun swipeSchedulesRestartThatStartsServiceOnlyWithToken() {
        // onTaskRemoved runs as when the app is swiped from recents; null is passed as the removed
        // task's intent.
        Robolectric.buildService(NotifyService::class.java).create().get().onTaskRemoved(null)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // Robolectric's clock doesn't advance by itself, so the trigger is exactly 10 seconds past
        // the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 10_000, alarm.triggerAtTime)
        val broadcast = shadowOf(alarm.operation).savedIntent
        assertEquals(RestartReceiver::class.java.name, broadcast.component!!.className)

        // With no token stored the receiver starts nothing; once a token is written, the same
        // broadcast starts NotifyService.
        RestartReceiver().onReceive(app, broadcast)
        assertNull(shadowOf(app).nextStartedService)
        prefs().edit().putString(NotifyService.KEY_TOKEN, "t").commit()
        RestartReceiver().onReceive(app, broadcast)
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
