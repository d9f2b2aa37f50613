/*
 * Inflates both view bindings under the app theme in Robolectric. Checks that the main layout's
 * root carries its id and that the player's seek bar has a max of 1000.
 */
package online.in7.app

import android.view.LayoutInflater
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import online.in7.app.databinding.ActivityMainBinding
import online.in7.app.databinding.ViewNativePlayerBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    @Test
    fun bothBindingsInflateTheirLayouts() {
        val context = RuntimeEnvironment.getApplication()
        // The theme is set on the application context before inflating.
        context.setTheme(R.style.Theme_HiForums)
        val inflater = LayoutInflater.from(context)
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(R.id.root, main.root.id)
        val player = ViewNativePlayerBinding.inflate(inflater, FrameLayout(context), false)
        assertEquals(1000, player.nativeSeek.max)
    }
}
