package online.in7.app.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import online.in7.app.R

/**
 * Открывает URI через `Intent`. Обрабатывает:
 *  - `intent://` — через `Intent.parseUri`.
 *  - любые другие схемы — generic `ACTION_VIEW`.
 *
 * Также вырезает ComponentName и selector, чтобы ссылка не могла адресовать конкретный класс.
 */
object ExternalIntents {

  fun open(context: Context, uri: Uri) {
    val intent = buildIntent(uri) ?: run {
      fail(context)
      return
    }
    try {
      context.startActivity(intent)
    } catch (_: Exception) {
      fail(context)
    }
  }

  private fun buildIntent(uri: Uri): Intent? {
    val scheme = uri.scheme?.lowercase()
    val intent = if (scheme == "intent") {
      try {
        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
      } catch (_: Exception) {
        return null
      }
    } else {
      Intent(Intent.ACTION_VIEW, uri)
    }
    // With no component or selector, only implicit resolution among browsable activities is left.
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    intent.component = null
    intent.selector = null
    // NEW_TASK is needed when context is not an Activity; the link's own flags are dropped.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    return intent
  }

  private fun fail(context: Context) {
    Toast.makeText(context, R.string.toast_no_handler, Toast.LENGTH_SHORT).show()
  }
}
