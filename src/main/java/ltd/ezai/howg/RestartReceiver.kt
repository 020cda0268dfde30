/*
 * Receives the delayed alarm set in NotifyService.onTaskRemoved and restarts NotifyService as a
 * foreground service, but only when a non-empty token is stored.
 */
package ltd.ezai.howg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 后台存活拉起器：
 *  - 任务被滑掉后由 NotifyService.onTaskRemoved 经 AlarmManager 10 秒延迟拉起。
 * 拉起前先读 token，未登录则不启动服务。
 */
class RestartReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        val token = ctx.getSharedPreferences(NotifyService.PREFS, Context.MODE_PRIVATE)
            .getString(NotifyService.KEY_TOKEN, "").orEmpty()
        if (token.isBlank()) return
        try {
            // Any exception thrown while starting leaves the service stopped, with no retry.
            ctx.startForegroundService(Intent(ctx, NotifyService::class.java))
        } catch (_: Exception) {
            // 启动失败时静默放弃。
        }
    }
}
