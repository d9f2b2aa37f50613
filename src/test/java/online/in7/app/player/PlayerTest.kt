/*
 * Exercises the overlay player that a site page starts through the NativePlayer bridge on the
 * video page. tryNativePlay opens the player over the WebView for https mp4 and HLS URLs on the
 * site and starts CachePrefetchService, and isNativeCached reports what the cache holds. The tests
 * cover the controls and the gesture layer (seek, vertical drag, brightness), the error panel with
 * retry, and refusal of http URLs, unknown types and foreign pages. They also run the prefetch
 * service by hand to check that it fills the cache and stops.
 */
package online.in7.app.player

import android.app.NotificationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import online.in7.app.MainActivity
import online.in7.app.R
import online.in7.app.StubSiteRule
import online.in7.app.TestSite
import online.in7.app.web.NativePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var bridge: NativePlayerBridge

    @get:Rule
    val site = StubSiteRule()

    @Before
    fun setUp() {
        activity = TestSite.openPage("/video.html")
        bridge = shadowOf(TestSite.webView(activity)).getJavascriptInterface("NativePlayer") as NativePlayerBridge
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true
    /**
     * Builds https URLs on the stub site, because the bridge refuses the plain http base.
     */
    private fun video(path: String) = TestSite.stub.httpsBase() + path

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Each event uses the same down and event time with meta state 0, and goes straight to the
        // view's dispatch.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun mp4PlaysOverThePageWithWorkingControls() {
        assertTrue(bridge.tryNativePlay(video("/video/v1.mp4"), "mp4", "v1"))
        // A duration of 00:04 (mm:ss) shows that the media has been prepared.
        TestSite.waitFor { text(R.id.native_duration) == "00:04" }
        assertTrue(shown(R.id.native_player_container))
        assertTrue(bridge.isNativeCached("v1"))
        // The play call must also have started CachePrefetchService.
        assertEquals(CachePrefetchService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        TestSite.waitFor { text(R.id.native_play_pause) == activity.getString(R.string.player_pause) }

        activity.findViewById<View>(R.id.native_play_pause).performClick()
        TestSite.waitFor { text(R.id.native_play_pause) == activity.getString(R.string.player_play) }
        activity.findViewById<View>(R.id.native_speed).performClick()
        // One press of the speed button moves it to 1.25.
        assertEquals(activity.getString(R.string.player_speed_format, "1.25"), text(R.id.native_speed))

        // A swipe to the right in the middle seeks forward by at least 300 ms per move.
        val layer = activity.findViewById<View>(R.id.native_gesture_layer)
        // A zero width would mean the layer was never laid out, and the touch coordinates below
        // would be meaningless.
        assertTrue(layer.width > 0)
        val y = layer.height / 2f
        touch(layer, MotionEvent.ACTION_DOWN, layer.width / 2f, y)
        // Five moves of 20 px to the right from the centre. The preview shows the step as "0.3"
        // and a target of 00:01 or 00:02 out of 00:04, depending on where playback was.
        for (i in 1..5) touch(layer, MotionEvent.ACTION_MOVE, layer.width / 2f + i * 20, y)
        assertTrue(shown(R.id.native_preview))
        assertEquals(activity.getString(R.string.player_forward, "0.3"), text(R.id.native_preview_label))
        assertTrue(text(R.id.native_preview_time).matches(Regex("00:0[12] / 00:04")))
        // Lifting hides the preview and performs the seek, after which the position leaves 00:00.
        touch(layer, MotionEvent.ACTION_UP, layer.width / 2f + 100, y)
        assertFalse(shown(R.id.native_preview))
        TestSite.waitFor { text(R.id.native_position) != "00:00" }
        // A vertical drag in the middle does not seek.
        touch(layer, MotionEvent.ACTION_DOWN, layer.width / 2f, y)
        for (i in 1..5) touch(layer, MotionEvent.ACTION_MOVE, layer.width / 2f, y - i * 20)
        assertFalse(shown(R.id.native_preview))
        touch(layer, MotionEvent.ACTION_UP, layer.width / 2f, y - 100)
        // A swipe up on the left quarter brightens: the overlay gets lighter from its start.
        val overlay = activity.findViewById<View>(R.id.native_brightness_overlay)
        val dark = overlay.alpha
        // x = 10 lies in the left quarter, where a vertical drag changes brightness instead of
        // seeking.
        touch(layer, MotionEvent.ACTION_DOWN, 10f, y)
        for (i in 1..5) touch(layer, MotionEvent.ACTION_MOVE, 10f, y - i * 20)
        touch(layer, MotionEvent.ACTION_UP, 10f, y - 100)
        assertTrue(overlay.alpha < dark)

        activity.findViewById<View>(R.id.native_close).performClick()
        // Closing hides the player container and leaves the WebView visible.
        assertFalse(shown(R.id.native_player_container))
        assertTrue(TestSite.webView(activity).isShown)
    }

    @Test
    fun hlsMasterReachesReady() {
        // A master playlist must reach the same ready state as an mp4, with no error panel.
        assertTrue(bridge.tryNativePlay(video("/video/hls/master.m3u8"), "hls", "v1"))
        TestSite.waitFor { text(R.id.native_duration) == "00:04" }
        assertFalse(shown(R.id.native_error))
    }

    @Test
    fun bridgeRefusesHttpAndForeignPages() {
        // Refused in turn: the http base, the avi type, and a site video once the page has moved
        // to another origin.
        assertFalse(bridge.tryNativePlay(TestSite.stub.base() + "/video/v1.mp4", "mp4", "v1"))
        assertFalse(bridge.tryNativePlay(video("/video/v1.avi"), "avi", "v1"))
        val web = TestSite.webView(activity)
        shadowOf(web).webViewClient.onPageStarted(web, "https://www.example.org/", null)
        assertFalse(bridge.tryNativePlay(video("/video/v1.mp4"), "mp4", "v1"))
        // A refused play does not mark the video as cached either.
        assertFalse(bridge.isNativeCached("v1"))
        TestSite.waitFor { true }
        assertFalse(shown(R.id.native_player_container))
    }

    @Test
    fun missingVideoShowsTheNetworkErrorAndRetryPreparesAgain() {
        // The missing file makes preparation fail, and the error panel then shows the network
        // message.
        assertTrue(bridge.tryNativePlay(video("/video/missing.mp4"), "mp4", "v404"))
        TestSite.waitFor { shown(R.id.native_error) }
        assertEquals(activity.getString(R.string.player_error_network), text(R.id.native_error_text))
        activity.findViewById<View>(R.id.native_error_retry).performClick()
        // Retry hides the panel at once and prepares again, which fails again and brings the panel
        // back.
        assertFalse(shown(R.id.native_error))
        TestSite.waitFor { shown(R.id.native_error) }
    }

    @Test
    fun prefetchOfTheHlsMasterFillsTheCacheAndStops() {
        assertFalse(bridge.isNativeCached("pf"))
        CachePrefetchService.start(activity, video("/video/hls/master.m3u8"), "hls", "pf")
        val started = shadowOf(context).nextStartedService
        // The started intent is only recorded, so the service is built from it and its start
        // command run by hand.
        val controller = Robolectric.buildService(CachePrefetchService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        // While prefetching, the service runs in the foreground with the prefetch title.
        assertEquals(activity.getString(R.string.prefetch_title), shadowOf(service.lastForegroundNotification).contentTitle)
        // The service stops itself once the HLS playlist and its parts are cached.
        TestSite.waitFor { service.isStoppedBySelf }
        assertTrue(bridge.isNativeCached("pf"))
        // A blank or empty id is never reported as cached.
        assertFalse(bridge.isNativeCached(" "))
        assertFalse(NativeVideoCache.hasCache(context, ""))
        // No notification remains after the service stops.
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
