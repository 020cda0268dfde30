/*
 * Drives MainActivity under Robolectric and reads back what its WebView loaded and which services
 * the app was asked to start. Before each test the stored base url is set to home, so the
 * activity's fallback load is a known address. The tests cover the launch load, urls carried by
 * the first and later intents, and the howG bridge, where an empty token makes a freshly started
 * NotifyService stop itself.
 */
package ltd.ezai.howg

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Takes the first child of the content view, which setContentView(web) makes the WebView, and
 * returns its shadow so tests can read lastLoadedUrl and the registered JavaScript interfaces;
 * RemindersTest uses it too.
 */
internal fun webOf(activity: Activity) =
    shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val home = "http://127.0.0.1:9"

    @Before
    fun pointAtThisMachine() {
        // commit writes synchronously, so the address is stored before any activity or service
        // reads it.
        prefs().edit().putString(NotifyService.KEY_BASE_URL, home).commit()
    }

    // Pops the next recorded start request, so a second call sees the following one; it throws if
    // nothing is queued.
    private fun startedService() = shadowOf(app).nextStartedService.component!!.className

    @Test
    fun launchShowsHomeAndStartsService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(home, webOf(activity).lastLoadedUrl)
        assertEquals(NotifyService::class.java.name, startedService())
    }

    @Test
    fun reminderIntentsLoadTheirUrl() {
        val tap = Intent(app, MainActivity::class.java).putExtra("url", "$home/a")
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("$home/a", webOf(controller.get()).lastLoadedUrl)
        // newIntent goes through onNewIntent, as a tapped reminder does when the activity is on
        // top; the empty url two lines down falls back to home.
        controller.newIntent(Intent(tap).putExtra("url", "$home/b"))
        assertEquals("$home/b", webOf(controller.get()).lastLoadedUrl)
        controller.newIntent(Intent(tap).putExtra("url", ""))
        assertEquals(home, webOf(controller.get()).lastLoadedUrl)
    }

    @Test
    fun setTokenStoresItAndSignOutStopsService() {
        val web = webOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // Drops the start made by onCreate so the next read sees only the start caused by
        // setToken.
        shadowOf(app).clearStartedServices()
        // The registered interface object is the activity itself, so calling setToken here acts as
        // the page would.
        val bridge = web.getJavascriptInterface("howG") as MainActivity
        bridge.setToken("abc")
        assertEquals("abc", prefs().getString(NotifyService.KEY_TOKEN, null))
        assertEquals(NotifyService::class.java.name, startedService())

        bridge.setToken("")
        val start = shadowOf(app).nextStartedService
        // Runs the start intent sent by setToken("") through create and startCommand; with the
        // stored token now empty, the service is expected to stop itself.
        val service = Robolectric.buildService(NotifyService::class.java, start).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
