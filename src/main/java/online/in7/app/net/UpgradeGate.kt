/*
 * Counts how often one forced upgrade, identified by id, has blocked the user, and decides when
 * blocking should stop. The id, the time of the first hit and the count share their own
 * preferences file. Call onForceBlocked once per block. A call with a different id restarts both
 * the count and the clock, and clear wipes all three keys.
 */
package online.in7.app.net

import android.content.Context
import android.util.Log

private const val TAG = "UpgradeGate"
private const val PREFS = "upgrade_gate"
private const val KEY_ID = "force_id"
private const val KEY_FIRST_AT = "first_force_at"
private const val KEY_ATTEMPTS = "attempts"

/** 强制升级最多拦 24 小时：超过后放行。 */
private const val MAX_BLOCK_MS = 86_400_000L

/**
 * The count includes the current call, so the third block for the same id already returns true.
 */
private const val MAX_ATTEMPTS = 3

/**
 * 强制升级软限制。
 *
 * 同一 force（以 id 区分）的首次命中起计，累计命中达 [MAX_ATTEMPTS] 次或满 [MAX_BLOCK_MS]
 * 则**放行**（返回 true），并打日志。换新 force 即清零重计。
 *
 * 用 SharedPreferences + System.currentTimeMillis 记录。
 */
object UpgradeGate {

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * 记录一次强制命中并判断是否应放行。
     * @return true = 已累计拦 ≥[MAX_ATTEMPTS] 次或满 24 小时，应放行；false = 继续拦。
     */
    fun onForceBlocked(context: Context, id: String): Boolean {
        val p = prefs(context)
        val sameForce = p.getString(KEY_ID, null) == id
        // A first-hit time of 0 means no start was recorded; the put below then stores the current
        // time as the start.
        val firstAt = if (sameForce) p.getLong(KEY_FIRST_AT, 0L) else 0L
        val attempts = (if (sameForce) p.getInt(KEY_ATTEMPTS, 0) else 0) + 1
        val now = System.currentTimeMillis()
        p.edit()
            .putString(KEY_ID, id)
            .putLong(KEY_FIRST_AT, if (firstAt > 0L) firstAt else now)
            .putInt(KEY_ATTEMPTS, attempts)
            .apply()
        // Elapsed time is measured from the first hit, and it is 0 on the hit that starts the
        // clock. For example, calls 1 and 2 for one id return false, and call 3 returns true
        // whatever the elapsed time.
        val elapsed = if (firstAt > 0L) now - firstAt else 0L
        val expired = attempts >= MAX_ATTEMPTS || elapsed >= MAX_BLOCK_MS
        if (expired) {
            Log.w(
                TAG,
                "$id attempts=$attempts 已放行（累计 ${elapsed / 3_600_000}",
            )
        }
        return expired
    }

    /** 清零计数。 */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
