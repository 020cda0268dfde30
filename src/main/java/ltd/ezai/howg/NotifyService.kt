/*
 * Keeps a foreground service holding a server-sent-events stream open on a worker thread, and
 * turns each complete event into a notification that opens MainActivity when tapped.
 * onStartCommand puts the service in the foreground, checks the stored token and starts the single
 * thread. connectLoop registers the device, reads the stream, and waits between attempts with a
 * doubling delay. The token and the last event id live in shared preferences, which
 * RestartReceiver also reads. The stopped flag, set in onDestroy, is the only signal the thread
 * checks before ending.
 */
package ltd.ezai.howg

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * howG 本地后台提醒服务。
 *
 *  - 前台服务 + 服务型通知；
 *  - 长连接 SSE（/api/notify/stream），断网指数退避重连，用 since 参数从上次的事件 ID 增量补发；
 *  - 任务被滑掉时通过 AlarmManager 10 秒后拉起（RestartReceiver）。
 */
class NotifyService : Service() {

    companion object {
        const val PREFS = "howg_notify"
        const val KEY_TOKEN = "token"
        const val KEY_LAST_ID = "last_id"
        const val BASE_URL = "https://notify.example"
        /** Overrides BASE_URL, so that a run here points the app at the stand-in server. */
        const val KEY_BASE_URL = "base_url"

        const val CH_SERVICE = "howg_service"
        const val CH_REVIEW = "howg_review"
        const val NOTIF_SERVICE_ID = 1001

        const val ACTION_STOP = "ltd.ezai.howg.STOP_NOTIFY"

        fun deviceId(ctx: Context): String =
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

        fun baseUrl(ctx: Context): String =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null) ?: BASE_URL
    }

    /**
     * One thread at a time runs connectLoop; onStartCommand starts a new one only when the last is
     * not alive, so repeated start commands do not open parallel streams.
     */
    private var worker = Thread { connectLoop() }

    /**
     * Written on the main thread in onDestroy and read by the worker between lines and between
     * attempts; volatile makes that write visible to the worker.
     */
    @Volatile private var stopped = false

    /** Counts up from the clock modulo 100000 (123456789 ms gives 56789), above NOTIF_SERVICE_ID. */
    private var reminderId = NOTIF_SERVICE_ID + (System.currentTimeMillis() % 100000).toInt()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate(); createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        // Called before the token check so that a start through startForegroundService always
        // reaches startForeground, even when the service then stops itself.
        startForeground(NOTIF_SERVICE_ID, serviceNotification("正在连接…"))
        val token = prefs().getString(KEY_TOKEN, "").orEmpty()
        if (token.isBlank()) { stopSelf(); return START_NOT_STICKY }
        if (!worker.isAlive) { stopped = false; worker = Thread { connectLoop() }.apply { start() } }
        return START_STICKY
    }

    override fun onDestroy() { stopped = true; super.onDestroy() }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(
            this, 0, Intent(this, RestartReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
        // time, so a later swipe replaces the pending alarm rather than adding a second one.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10_000, pi)
        super.onTaskRemoved(rootIntent)
    }

    // ---- SSE 长连接（指数退避重连） ----

    private fun connectLoop() {
        // Delay before the next attempt goes 2 s, 4, 8, 16, then stays capped at 30 s; a 200
        // response resets it to 2 s.
        var backoff = 2_000L
        while (!stopped) {
            val token = prefs().getString(KEY_TOKEN, "").orEmpty()
            if (token.isBlank()) break
            try {
                registerDevice(token)
                // Resume point sent as since; it is 0 when no event id has been stored yet.
                val since = prefs().getLong(KEY_LAST_ID, 0)
                val conn = (URL("${baseUrl(this)}/api/notify/stream?since=$since").openConnection()
                    as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Accept", "text/event-stream")
                    // With a 90 s read timeout, a stream that stays silent that long makes
                    // readLine throw, which lands in the catch and leads to a reconnect.
                    connectTimeout = 15_000; readTimeout = 90_000
                    connect()
                }
                val code = conn.responseCode
                if (code != 200) { conn.disconnect(); throw IllegalStateException("HTTP $code") }
                setStatus("已连接，有提醒会通知你")
                backoff = 2_000
                conn.inputStream.bufferedReader().use { reader ->
                    var event = StringBuilder()
                    var evId = 0L
                    var line: String? = null
                    while (!stopped && reader.readLine().also { line = it } != null) {
                        val l = line!!
                        when {
                            // A non-numeric id becomes 0, which skips the save below; evId is not
                            // cleared after dispatch, so an event without its own id: line reuses
                            // the previous one.
                            l.startsWith("id:") -> evId = l.removePrefix("id:").trim().toLongOrNull() ?: 0L
                            l.startsWith("data:") -> event.append(l.removePrefix("data:").trim())
                            l.isEmpty() && event.isNotEmpty() -> {
                                deliver(event.toString())
                                // Saved after deliver returns, even when deliver drops unparseable
                                // data, so the next connection's since moves past that event.
                                if (evId > 0) prefs().edit().putLong(KEY_LAST_ID, evId).apply()
                                event = StringBuilder()
                            }
                        }
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                // An exception after stop ends the loop quietly instead of showing the
                // reconnecting status.
                if (stopped) break
                setStatus("重连中…")
            }
            if (stopped) break
            // An interrupt during the wait ends the thread outright.
            try { Thread.sleep(backoff) } catch (_: InterruptedException) { return }
            backoff = (backoff * 2).coerceAtMost(30_000)
        }
    }

    private fun registerDevice(token: String) {
        try {
            val body = JSONObject()
                .put("device_id", deviceId(this))
                .put("user_agent", "howG/${BuildConfig.VERSION_NAME} Android ${Build.VERSION.RELEASE}")
                .toString()
            val conn = (URL("${baseUrl(this)}/api/notify/device").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 10_000; readTimeout = 10_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode makes the request complete; the result is ignored, and any
            // failure is swallowed so the stream is still attempted.
            conn.responseCode; conn.disconnect()
        } catch (_: Exception) { /* best-effort */ }
    }

    private fun deliver(raw: String) {
        // Data that is not a JSON object produces no notification.
        val d = try { JSONObject(raw) } catch (_: Exception) { return }
        val title = d.optString("title", "该复习啦")
        val body = d.optString("body", "该复习单词啦")
        // An absent url yields an empty string, which is still passed to MainActivity as the url
        // extra.
        val url = d.optString("url", "")
        val open = Intent(this, MainActivity::class.java).apply {
            putExtra("url", url)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code and notification id both take the next reminderId, so successive reminders,
        // even within one millisecond, get different ids and each keeps its own intent.
        val id = ++reminderId
        val pi = PendingIntent.getActivity(
            this, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, CH_REVIEW)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(pi).build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id, n)
    }

    /**
     * Reposting under NOTIF_SERVICE_ID replaces the text of the foreground notification in place.
     */
    private fun setStatus(text: String) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_SERVICE_ID, serviceNotification(text))
    }

    private fun serviceNotification(text: String): Notification =
        Notification.Builder(this, CH_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("howG 学习提醒").setContentText(text)
            .setOngoing(true).setShowWhen(false).build()

    /**
     * The service channel uses minimum importance so the ongoing notice stays quiet, while
     * reminders use high importance.
     */
    private fun createChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CH_SERVICE, "后台提醒服务", NotificationManager.IMPORTANCE_MIN)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_REVIEW, "复习提醒", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    private fun prefs() = getSharedPreferences(PREFS, MODE_PRIVATE)
}
