package online.in7.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import online.in7.stub.StubSite
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URL
import java.nio.file.Files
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
}
