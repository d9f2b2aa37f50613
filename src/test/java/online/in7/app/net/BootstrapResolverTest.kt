/*
 * Drives BootstrapResolver.resolve against the stub site and the SiteRegistry state it keeps in
 * the app context. The tests cover a fresh install that fetches and saves the served config, and a
 * fallback to a stored last-good config when a fetched one is altered, signed with a foreign key
 * or older than the highest version seen. They also cover a manual base URL that skips fetching,
 * the Offline and Unreachable results that follow from the reported network state, and
 * refreshIfStale, which fetches in the background only once the last refresh is old enough.
 */
package online.in7.app.net

import online.in7.app.StubSiteRule
import online.in7.app.TestSite
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BootstrapResolverTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Serves as the address no fetch gets through to: it is listed ahead of the site in the
     * last-good config and used as the only source in the offline test.
     */
    private val dead = "http://127.0.0.1:9"

    @get:Rule
    val site = StubSiteRule()

    /**
     * Entries take their priority from their position, so config(5, dead, base) gives dead
     * priority 0 and the site priority 1.
     */
    private fun config(version: Int, vararg entries: String) = """{"schema":1,"version":$version,"issuedAt":"","expiresAt":"",
        "entries":[${entries.mapIndexed { i, u -> """{"url":"$u","kind":"domain","priority":$i}""" }.joinToString(",")}],
        "sources":[],"directives":[]}"""

    /** Stores [json], signed by the stub, as the last-good config. */
    private fun lastGood(json: String) {
        TestSite.serveConfig(json)
        // The json is fetched back through the site before saving so that the stored config
        // carries the site's signature.
        SiteRegistry.saveConfig(context, AppConfigParser.parse(TestSite.fetch("/api/app/config"))!!)
    }

    @Test
    fun freshInstallFetchesVerifiesAndSavesTheStubConfig() {
        // The cast fails the test if resolve returns anything other than Ready.
        val result = BootstrapResolver.resolve(context) as BootstrapResolver.Result.Ready
        assertEquals(TestSite.stub.base(), result.baseUrl)
        assertTrue(result.switched)
        // 3 is the version of the config the site serves by default, and recording it as the
        // highest seen is what lets older configs be refused later.
        assertEquals(3, SiteRegistry.loadConfig(context)?.version)
        assertEquals(3, SiteRegistry.maxSeenVersion(context))
    }

    @Test
    fun refusedConfigsFallBackToLastGood() {
        // The last-good config is version 5 and lists the dead address before the site, yet every
        // fallback below must still end on the site's base URL.
        lastGood(config(5, dead, TestSite.stub.base()))
        // Altered after signing.
        val altered = JSONObject(TestSite.fetch("/api/app/config")).put("version", 9)
        TestSite.serveConfig(altered.toString())
        assertLastGoodUsed()
        // Signed with another key.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val unsigned = JSONObject(config(9, TestSite.stub.base()))
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(other.private)
            update(AppConfigCrypto.canonical(unsigned).toByteArray())
        }.sign()
        TestSite.serveConfig(unsigned.put("signature", Base64.getEncoder().encodeToString(sig)).toString())
        assertLastGoodUsed()
        // Properly signed, but older than the last seen.
        TestSite.serveConfig(config(4, TestSite.stub.base()))
        assertLastGoodUsed()
    }

    /**
     * Each refusal must leave the resolver on the site with the version-5 config, and must not
     * overwrite the stored config.
     */
    private fun assertLastGoodUsed() {
        val result = BootstrapResolver.resolve(context) as BootstrapResolver.Result.Ready
        assertEquals(TestSite.stub.base(), result.baseUrl)
        assertEquals(5, result.config?.version)
        assertEquals(5, SiteRegistry.loadConfig(context)?.version)
    }

    @Test
    fun manualServerWinsTheFirstHopWithoutFetching() {
        // The trailing slash is removed on storage, as the next line checks.
        SiteRegistry.setManualBase(context, TestSite.stub.base() + "/")
        assertEquals(TestSite.stub.base(), SiteRegistry.manualBase(context))
        val result = BootstrapResolver.resolve(context) as BootstrapResolver.Result.Ready
        assertEquals(TestSite.stub.base(), result.baseUrl)
        assertFalse(result.switched)
        // No config was saved, which shows that no fetch took place.
        assertNull(SiteRegistry.loadConfig(context))
    }

    @Test
    fun offlineAndUnreachableBranches() {
        // With the only source dead, any fetch fails, so the result depends on the network state
        // alone: validated null gives Offline(false), false gives Offline(true) and true gives
        // Unreachable.
        TestSite.useSources("$dead/api/app/config")
        TestSite.network(context, validated = null)
        assertEquals(BootstrapResolver.Result.Offline(false), BootstrapResolver.resolve(context))
        TestSite.network(context, validated = false)
        assertEquals(BootstrapResolver.Result.Offline(true), BootstrapResolver.resolve(context))
        TestSite.network(context, validated = true)
        assertEquals(BootstrapResolver.Result.Unreachable, BootstrapResolver.resolve(context))
    }

    @Test
    fun refreshIfStaleFetchesInTheBackgroundOnlyOnceStale() {
        // A refresh one minute old is not stale, and the half-second wait gives any background
        // fetch time to land, so the empty store proves none ran.
        SiteRegistry.setLastRefreshAt(context, System.currentTimeMillis() - 60_000)
        BootstrapResolver.refreshIfStale(context)
        Thread.sleep(500)
        assertNull(SiteRegistry.loadConfig(context))

        // Seven hours is stale. The loop polls for up to 10 s until the background fetch saves
        // version 3, and lastRefreshAt must then have moved to about now.
        SiteRegistry.setLastRefreshAt(context, System.currentTimeMillis() - 7 * 3600_000L)
        BootstrapResolver.refreshIfStale(context)
        val deadline = System.currentTimeMillis() + 10_000
        while (SiteRegistry.loadConfig(context) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(3, SiteRegistry.loadConfig(context)?.version)
        assertTrue(System.currentTimeMillis() - SiteRegistry.lastRefreshAt(context) < 60_000)
    }
}
