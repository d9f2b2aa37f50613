/*
 * Robolectric tests of the update path, driven by update directives the stub serves. They cover
 * the download, digest and signer checks, the install intent, the forced-update gate and the
 * recheck button. setUp gives the installed app and the downloaded archive the same signer and
 * allows installs. It also resets UpgradeManager's ready package and the FileProvider cache, so no
 * test sees another's download.
 */
package online.in7.app

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import online.in7.app.net.DirectiveEngine
import online.in7.app.net.UpgradeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The final package path checked by the first test; the archive info in setUp is keyed by this
     * path plus ".part".
     */
    private val apk = File(context.cacheDir, "upgrade/1.1.0.apk")

    @get:Rule
    val site = StubSiteRule()

    @Before
    fun setUp() {
        // The installed app and the downloaded archive report the same signer, as a device would.
        val pm = shadowOf(context.packageManager)
        pm.getInternalMutablePackageInfo(context.packageName).signingInfo = signer()
        pm.setPackageArchiveInfo("${apk.path}.part", PackageInfo().apply { packageName = context.packageName; signingInfo = signer() })
        pm.setCanRequestPackageInstalls(true)
        // The upgrader keeps its ready package for the process; each test starts with none.
        UpgradeManager::class.java.getDeclaredField("readyApk").apply { isAccessible = true }.set(null, null)
        TestSite.clearFileProviderCache()
    }

    /**
     * The key byte sets the one signature; the default 1 matches the installed app, and any other
     * value such as 9 makes a different signer.
     */
    private fun signer(key: Byte = 1): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(key, 2, 3, 4))))
    }

    /**
     * The default id "up-110" is the one the forced-update gate counts against; a new id is passed
     * to test a different forced update.
     */
    private fun serveUpdate(sha256: String = "{{apk_sha256}}", force: Boolean = false, id: String = "up-110") = TestSite.serveConfig(
        """{"schema":1,"version":6,"issuedAt":"","expiresAt":"","entries":[{"url":"{{base}}","kind":"domain","priority":1}],
        "sources":[],"directives":[{"id":"$id","type":"update","payload":{"url":"{{https_base}}/upgrade/app-update.apk",
        "minVersion":"1.1.0","versionCode":3,"size":{{apk_size}},"sha256":"$sha256","notes":"修复问题","force":$force}}]}""",
    )

    /** Waits for the threads that [block] starts (the download) to end. */
    private fun joinStarted(block: () -> Unit) {
        // Threads alive before the block are excluded. Each new thread with a default "Thread-"
        // name is joined for up to 20 s, which covers the bootstrap and download threads started
        // inside.
        val before = Thread.getAllStackTraces().keys
        block()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(20_000) }
    }

    @Test
    fun updateDownloadsVerifiesNotifiesAndInstalls() {
        serveUpdate()
        val activity = TestSite.launch()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The notification is the sign the download finished and passed its checks.
        TestSite.waitFor { notifications.allNotifications.isNotEmpty() }
        assertTrue(UpgradeManager.hasReadyPackage())
        // The stored package has the same length as the stub's file.
        assertEquals(File("stubs/site/upgrade/app-update.apk").length(), apk.length())

        val dialog = TestSite.shownDialogs().single { TestSite.dialogTitle(it) == activity.getString(R.string.update_title) } as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping install with a ready package starts a view intent for the package through the
        // app's FileProvider uri.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://online.in7.app.fileprovider/upgrade/1.1.0.apk", install.data.toString())
    }

    @Test
    fun wrongSha256LeavesNoFile() {
        // With a wrong digest, no package becomes ready and the upgrade directory is left empty,
        // with no partial file.
        serveUpdate(sha256 = "00".repeat(32))
        joinStarted { TestSite.launch() }
        assertFalse(UpgradeManager.hasReadyPackage())
        assertTrue(File(context.cacheDir, "upgrade").listFiles().isNullOrEmpty())

        // The right digest from another signer is refused too.
        shadowOf(context.packageManager).setPackageArchiveInfo("${apk.path}.part", PackageInfo().apply { signingInfo = signer(9) })
        val bytes = File("stubs/site/upgrade/app-update.apk").readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The update is built directly with the correct digest and size and offered to installed
        // version code 2. Only the archive's signer differs.
        val update = DirectiveEngine.Update("u", "1.1.0", 3, TestSite.stub.httpsBase() + "/upgrade/app-update.apk", sha, bytes.size.toLong(), null, false, false)
        joinStarted { UpgradeManager.maybeDownload(context, update, 2) }
        assertFalse(UpgradeManager.hasReadyPackage())
        assertTrue(File(context.cacheDir, "upgrade").listFiles().isNullOrEmpty())
    }

    @Test
    fun forcedUpdateBlocksTwiceThenIsOfferedAndRecheckRollsBack() {
        serveUpdate(force = true)
        val forced = context.getString(R.string.update_force_title)
        // Each launch counts one forced block. Install keeps the dialog open, and recheck also
        // keeps it while the server still forces the update.
        repeat(2) {
            val activity = TestSite.launch()
            val dialog = TestSite.shownDialogs().single { TestSite.dialogTitle(it) == forced } as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(dialog.isShowing)
            // Still forced on the server: the dialog stays.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            TestSite.waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.update_still_required) }
            assertTrue(dialog.isShowing)
            dialog.dismiss()
            activity.finish()
            // Idling lets the finish complete before the next launch.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // After two blocked launches, the same update is expected to appear as an ordinary update
        // dialog instead of the forced one.
        TestSite.launch()
        assertTrue(TestSite.shownDialogs().any { TestSite.dialogTitle(it) == context.getString(R.string.update_title) })
        assertTrue(TestSite.shownDialogs().none { TestSite.dialogTitle(it) == forced })
    }

    @Test
    fun recheckKeepsAnyForcedUpdateAndClosesWhenWithdrawn() {
        serveUpdate(force = true)
        TestSite.launch()
        val dialog = TestSite.shownDialogs().single { TestSite.dialogTitle(it) == context.getString(R.string.update_force_title) } as AlertDialog
        // A forced update under a new id is still required.
        serveUpdate(force = true, id = "up-111")
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSite.waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.update_still_required) }
        assertTrue(dialog.isShowing)
        // A config with no directives has no update, so the recheck closes the dialog with the
        // rolled-back toast.
        TestSite.serveConfig("""{"schema":1,"version":7,"entries":[{"url":"{{base}}"}],"directives":[]}""")
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSite.waitFor { !dialog.isShowing }
        assertEquals(context.getString(R.string.update_config_rolled_back), ShadowToast.getTextOfLatestToast())
    }
}
