/*
 * The app's screen: a WebView made in code that shows the home (the service's base address) or the
 * url a tapped reminder carries. It starts NotifyService on create, and the page hands the sign-in
 * token over through the JavaScript interface howG; NotifyService checks the token itself.
 */
package ltd.ezai.howg

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            // Only the @JavascriptInterface methods of this activity are visible to the page.
            addJavascriptInterface(this@MainActivity, "howG")
        }
        setContentView(web)
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        startForegroundService(Intent(this, NotifyService::class.java))
        open(intent)
    }

    /** A tapped reminder arrives here when the activity is on top (FLAG_ACTIVITY_SINGLE_TOP). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); open(intent)
    }

    /** Loads the intent's url extra; absent or empty, the home. */
    private fun open(intent: Intent?) {
        web.loadUrl(intent?.getStringExtra("url").orEmpty().ifEmpty { NotifyService.baseUrl(this) })
    }

    /** The page hands the sign-in token over here; an empty token is a sign-out. */
    @JavascriptInterface
    fun setToken(token: String) {
        getSharedPreferences(NotifyService.PREFS, MODE_PRIVATE).edit()
            .putString(NotifyService.KEY_TOKEN, token).apply()
        startForegroundService(Intent(this, NotifyService::class.java))
    }
}
