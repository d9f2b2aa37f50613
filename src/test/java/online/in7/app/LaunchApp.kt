package online.in7.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import online.in7.stub.StubSite
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Paths

/**
 * The app's start, run by its host (Robolectric): the stub site on 127.0.0.1, then MainActivity,
 * the looper run until the bootstrap ends, what the screen shows printed and the window drawn to
 * target/screen.png. Kept out of the test run; README: mvn -B test -Dtest=LaunchApp ...
 * With -Din7.launch.stub=late the stub starts only after the first screen, then retry is pressed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun start() {
        val port = Integer.getInteger("in7.stub.port", 8080)
        val late = System.getProperty("in7.launch.stub") == "late"
        fun startStub() = StubSite(Paths.get("stubs/site"), Paths.get("stubs/site/app-config.json"), port, port + 1, Paths.get("target/stub-site.p12"))
        val stub = if (late) null else startStub()
        TestSite.network(RuntimeEnvironment.getApplication(), validated = true)
        val activity = TestSite.launch()
        printScreen(activity)
        if (late) {
            startStub()
            println("== stub started, pressing retry")
            activity.findViewById<View>(R.id.offline_retry).performClick()
            TestSite.waitFor { shadowOf(TestSite.webView(activity)).lastLoadedUrl != null }
            printScreen(activity)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window drawn to target/screen.png (${root.width}x${root.height})")
        stub?.stop()
    }

    private fun printScreen(activity: MainActivity) {
        val web = shadowOf(TestSite.webView(activity))
        println("== loaded: ${web.lastLoadedUrl} headers: ${web.lastAdditionalHttpHeaders}")
        println("== visible views:")
        visible(activity.findViewById(R.id.root), "  ")
        TestSite.shownDialogs().forEach { println("== dialog: ${TestSite.dialogTitle(it)}") }
    }

    private fun visible(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent$name$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) visible(view.getChildAt(i), "$indent  ")
    }
}
