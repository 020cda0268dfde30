/*
 * Runs NotifyService against a local NotifyServer that accepts only the token "secret" and checks
 * the reminders it posts. start writes the server's address and a token into prefs, then starts
 * the service, whose worker reads the event stream on its own thread. Tests therefore poll with
 * waitFor until the stored last id or the status text changes. Reminders are told apart from the
 * status notification by their channel, CH_REVIEW. After each test the service is destroyed and
 * the server stopped, which ends any open stream.
 */
package ltd.ezai.howg

import NotifyServer
import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * Port 0 lets the system pick a free port; start reads it back through server.port().
     */
    private val server = NotifyServer(0, "secret")
    private var service: ServiceController<NotifyService>? = null
    private val notifications
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @After
    fun stop() {
        // Null when a test never called start.
        service?.destroy()
        server.stop()
    }

    private fun start(token: String) {
        // The server's port goes into the base url so the service connects here, and the token
        // decides whether the server answers 401.
        prefs().edit().putString(NotifyService.KEY_BASE_URL, "http://127.0.0.1:${server.port()}")
            .putString(NotifyService.KEY_TOKEN, token).commit()
        service = Robolectric.buildService(NotifyService::class.java).create().startCommand(0, 1)
    }

    /**
     * Polls every 20 ms and fails after about 5 seconds; needed because events are handled on the
     * service's worker thread, not the test thread.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * The server numbers events from 1, so lastId() == N means the first N events have been
     * handled; 0 means none yet.
     */
    private fun lastId() = prefs().getLong(NotifyService.KEY_LAST_ID, 0)

    private fun text(n: Notification?, key: String) = n?.extras?.getCharSequence(key)?.toString()

    /**
     * Null when no notification with NOTIF_SERVICE_ID is posted.
     */
    private fun status() = text(notifications.getNotification(NotifyService.NOTIF_SERVICE_ID), Notification.EXTRA_TEXT)

    private fun reminders() = notifications.allNotifications.filter { it.channelId == NotifyService.CH_REVIEW }

    /**
     * A set of (title, text) pairs, so the order in which reminders were posted doesn't matter.
     */
    private fun shown() =
        reminders().map { text(it, Notification.EXTRA_TITLE) to text(it, Notification.EXTRA_TEXT) }.toSet()

    @Test
    fun eventsBecomeReminders() {
        server.add("""{"title":"背单词","body":"10 个待复习"}""")
        server.add("""{"title":"t2","body":"b2"}""")
        start("secret")
        waitFor { lastId() == 2L }
        assertEquals(setOf("背单词" to "10 个待复习", "t2" to "b2"), shown())
        assertEquals("已连接，有提醒会通知你", status())
        // Exactly one device registration reached the server, and its JSON body carries device_id.
        assertTrue(JSONObject(server.devices.single()).has("device_id"))
    }

    @Test
    fun resumesAfterLastIdWithDefaultsAndSkipsNonJson() {
        server.add("""{"title":"old","body":"old"}""")
        server.add("""{"url":""}""")
        server.add("not json")
        // Event 1 counts as handled, so "old" must not show. Event 2 has no title or body and is
        // expected with the default texts; event 3 isn't JSON, shows nothing, yet still moves
        // lastId to 3.
        prefs().edit().putLong(NotifyService.KEY_LAST_ID, 1).commit()
        start("secret")
        waitFor { lastId() == 3L }
        assertEquals(setOf("该复习啦" to "该复习单词啦"), shown())
        // Added while the stream is open, so the server sends it at once and lastId moves to 4.
        server.add("""{"title":"t4","body":"b4"}""")
        waitFor { lastId() == 4L }
        assertEquals(setOf("该复习啦" to "该复习单词啦", "t4" to "b4"), shown())
    }

    @Test
    fun wrongTokenShowsReconnectingAndLaterStartConnectsAgain() {
        server.add("""{"title":"t"}""")
        // The server answers 401 to this token, so no device is registered, no reminder appears
        // and the status shows the reconnecting text.
        start("wrong")
        waitFor { status() == "重连中…" }
        assertTrue(reminders().isEmpty())
        assertTrue(server.devices.isEmpty())
        // Signed out during the wait: the worker ends, and a later start with a token runs a new one.
        prefs().edit().remove(NotifyService.KEY_TOKEN).commit()
        // workerOf reads the private worker thread; waiting for it to end shows that removing the
        // token stops the retrying worker.
        waitFor { !workerOf(service!!.get()).isAlive }
        prefs().edit().putString(NotifyService.KEY_TOKEN, "secret").commit()
        // A second start command runs a new worker, which now connects and handles event 1.
        service!!.startCommand(0, 2)
        waitFor { lastId() == 1L }
    }

    @Test
    fun tappingReminderOpensItsUrl() {
        server.add("""{"title":"t","url":"http://127.0.0.1:9/review"}""")
        start("secret")
        waitFor { lastId() == 1L }
        // savedIntent is the intent wrapped in the reminder's PendingIntent; starting MainActivity
        // with it should load the event's url.
        val tap = shadowOf(reminders().single().contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("http://127.0.0.1:9/review", webOf(activity).lastLoadedUrl)
    }
}
