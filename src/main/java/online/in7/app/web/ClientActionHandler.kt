package online.in7.app.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import online.in7.app.R
import online.in7.app.net.FeatureFlags

/**
 * Обработчик "клиентских действий" — ссылок вида `?_action=<verb>[&...]`,
 * которые означают "выполни операцию", а не навигацию.
 *
 * Сейчас:
 * - `play_video` — не обрабатывается (возвращает false).
 * - `share_link` — Android Intent ACTION_SEND. Берёт URL и все query-параметры,
 *   кроме `_action`. При выключенном флаге `share_link` не обрабатывается (false).
 *
 * Все остальные verb'и логируются и игнорируются.
 */
object ClientActionHandler {

  /**
   * Выполняет действие [token] для [uri]. Возвращает true, если действие обработано,
   * иначе false.
   */
  fun handle(context: Context, token: String, uri: Uri): Boolean {
    // Matching ignores case, so "Share_Link" also shares, but the log shows the token as received.
    return when (token.lowercase()) {
      ACTION_SHARE_LINK -> {
        if (!FeatureFlags.isEnabled(ACTION_SHARE_LINK)) return false
        shareLink(context, uri)
        true
      }
      // A false result tells the caller the link was not handled here.
      ACTION_PLAY_VIDEO -> false
      else -> {
        Log.d(TAG, "ignore unknown action=$token")
        false
      }
    }
  }

  private fun shareLink(context: Context, uri: Uri) {
    // Берём URL без `_action`, остальные query добавляем.
    val builder = uri.buildUpon().clearQuery()
    for (name in uri.queryParameterNames) {
      // Only `_action` is dropped; a repeated parameter keeps every value.
      if (name == "_action") continue
      uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
    }
    val shareUrl = builder.build().toString()
    val text = "${context.getString(R.string.action_share_text)}\n$shareUrl"

    val send = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_TEXT, text)
    }
    // A failed chooser launch is only logged, and handle still returns true.
    try {
      context.startActivity(Intent.createChooser(send, context.getString(R.string.action_share_title)))
    } catch (e: Throwable) {
      Log.w(TAG, "share failed", e)
    }
  }

  const val ACTION_PLAY_VIDEO = "play_video"
  const val ACTION_SHARE_LINK = "share_link"

  private const val TAG = "ClientAction"
}
