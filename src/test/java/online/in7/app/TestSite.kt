package online.in7.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import online.in7.stub.StubSite
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.nio.file.Path
import java.nio.file.Paths

/** The stub site, started once on free ports, and the device's network as the tests set it. */
object TestSite {
    val stub: StubSite by lazy {
        StubSite(Paths.get("stubs/site"), Paths.get("stubs/site/app-config.json"), 0, 0, Paths.get("target/stub-site.p12"))
    }

    /** Serves [json] as the remote config (signed by the stub unless it carries a signature). */
    fun serveConfig(json: String) {
        val file: Path = Files.createTempFile("config", ".json")
        Files.writeString(file, json)
        stub.setConfigFile(file)
    }

    fun serveDefaultConfig() = stub.setConfigFile(Paths.get("stubs/site/app-config.json"))

    fun fetch(path: String): String = URL(stub.base() + path).readText()

    /** Points the config sources at the stub (or at [sources]). */
    fun useSources(sources: String = stub.base() + "/api/app/config") {
        System.setProperty("in7.config.sources", sources)
    }

    /** A WIFI network with INTERNET, and VALIDATED unless [validated] is false; null: no network. */
    fun network(context: Context, validated: Boolean?) {
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        if (validated == null) {
            cm.setActiveNetworkInfo(null)
            return
        }
        cm.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        cm.setNetworkCapabilities(context.getSystemService(ConnectivityManager::class.java).activeNetwork, caps)
    }

    /** Starts MainActivity and runs its looper until the bootstrap has put something on screen. */
    fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { shadowOf(webView(activity)).lastLoadedUrl != null || activity.findViewById<View>(R.id.offline_view).isShown }
        return activity
    }

    fun webView(activity: MainActivity): WebView = activity.findViewById<FrameLayout>(R.id.content).getChildAt(0) as WebView

    /** Runs the main looper, letting worker threads post to it, until [done] or 20 s. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Moving the clock on lets the player's looper and timed callbacks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun dialogTitle(dialog: Dialog): String? =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    /** The views of type [T] under [root], depth first. */
    inline fun <reified T : View> views(root: View): List<T> = mutableListOf<T>().also { collect(root, T::class.java, it) }

    fun <T : View> collect(root: View, type: Class<T>, out: MutableList<T>) {
        if (type.isInstance(root)) out += type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) collect(root.getChildAt(i), type, out)
    }

    /** FileProvider keeps the first test's cache dir per authority for the process; forget it. */
    fun clearFileProviderCache() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Launches the app and opens [path] on the stub as the page that calls the bridges. */
    fun openPage(path: String): MainActivity {
        val activity = launch()
        shownDialogs().forEach { it.dismiss() }
        val web = webView(activity)
        shadowOf(web).webViewClient.onPageStarted(web, stub.base() + path, null)
        return activity
    }
}

/** Each test: a validated WIFI network and the config source at the stub; afterwards the run's own values. */
class StubSiteRule : ExternalResource() {
    private var sources: String? = null

    override fun before() {
        sources = System.getProperty("in7.config.sources")
        TestSite.network(RuntimeEnvironment.getApplication(), validated = true)
        TestSite.useSources()
    }

    override fun after() {
        TestSite.serveDefaultConfig()
        sources?.let { System.setProperty("in7.config.sources", it) } ?: System.clearProperty("in7.config.sources")
    }
}
