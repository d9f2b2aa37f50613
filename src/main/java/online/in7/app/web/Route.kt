package online.in7.app.web

import android.net.Uri

/** Where [UrlPolicy] sends a URL. */
sealed interface Route {
  data object Internal : Route
  data object Blocked : Route
  data class ExternalApp(val uri: Uri) : Route
  data class ExternalWeb(val uri: Uri) : Route
}
