package online.in7.app.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import online.in7.app.R

/**
 * Foreground-service host for [CachePrefetcher]. It posts a low-importance notification
 * while it runs and stops itself when the work finishes.
 */
class CachePrefetchService : Service() {

    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL).orEmpty()
        val kind = intent?.getStringExtra(EXTRA_KIND).orEmpty()
        val key = intent?.getStringExtra(EXTRA_KEY).orEmpty()
        if (url.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // This must run soon after startForegroundService, and before the worker starts.
        startForeground(NOTIFICATION_ID, buildNotification())

        // One prefetch at a time: cancel any in-flight worker before starting the new one.
        worker?.interrupt()
        // If the previous run has not yet cleared its running flag, CachePrefetcher.run returns
        // false at once and this falls into the retry below.
        worker = Thread {
            try {
                Log.d(TAG, "prefetch start key=$key")
                var ok = CachePrefetcher.run(this, url, kind, key)
                // One retry of the whole job if it ended incomplete.
                if (!ok && !Thread.currentThread().isInterrupted) {
                    Log.w(TAG, "prefetch incomplete, retry once key=$key")
                    // An interrupt during this wait throws InterruptedException. The catch below
                    // takes it and the finally still stops the service.
                    Thread.sleep(5_000)
                    ok = CachePrefetcher.run(this, url, kind, key)
                }
                Log.d(TAG, "prefetch end key=$key ok=$ok")
            } catch (e: Exception) {
                Log.w(TAG, "prefetch error", e)
            } finally {
                // This runs on success, failure and interrupt alike, so the notification never
                // outlives the work.
                stopForegroundCompat()
                // With the start id, a worker that a newer start interrupted leaves the service running.
                stopSelf(startId)
            }
        }.also { it.start() }

        // Not restarted after the process is killed, because the extras would be gone.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The interrupt is seen between segments and between reads in CachePrefetcher.
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Channels exist only from O. Creating an existing channel id again has no effect, so this
        // runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.prefetch_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { setShowBadge(false) }
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cache_download)
            .setContentTitle(getString(R.string.prefetch_title))
            .setContentText(getString(R.string.prefetch_text))
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        private const val TAG = "CachePrefetch"
        private const val CHANNEL_ID = "video_prefetch"
        private const val NOTIFICATION_ID = 4101
        private const val EXTRA_URL = "url"
        private const val EXTRA_KIND = "kind"
        private const val EXTRA_KEY = "key"

        /**
         * Kick off background prefetch of [url] into the native cache. Safe to call
         * repeatedly: a no-op when [url] is blank or a prefetch is already running.
         * Never throws: start failures are logged and swallowed.
         */
        fun start(context: Context, url: String, kind: String, videoKey: String) {
            if (url.isBlank()) return
            // Only a finished-or-idle check. Two calls close together can both get past it, and
            // the running flag then keeps the second run from doing work.
            if (CachePrefetcher.isRunning()) return
            val intent = Intent(context, CachePrefetchService::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_KIND, kind)
                putExtra(EXTRA_KEY, videoKey)
            }
            try {
                // This can throw when the system refuses a foreground start, for example from the
                // background.
                ContextCompat.startForegroundService(context, intent)
            } catch (t: Throwable) {
                // Start refused: log and drop.
                Log.w(TAG, "start failed", t)
            }
        }

        /** Stop any in-flight prefetch service (best-effort). */
        fun stop(context: Context) {
            try {
                // This triggers onDestroy, which interrupts the worker.
                context.stopService(Intent(context, CachePrefetchService::class.java))
            } catch (_: Throwable) {
                // best-effort only
            }
        }
    }
}
