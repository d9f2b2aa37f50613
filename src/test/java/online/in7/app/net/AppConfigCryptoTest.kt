/*
 * Checks the canonical JSON text that config signatures cover, and checks that verify accepts a
 * config served and signed by the test site only while its text stays unchanged.
 */
package online.in7.app.net

import online.in7.app.TestSite
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigCryptoTest {

    /**
     * Puts the default served config back so that a config served by one test does not carry into
     * later tests.
     */
    @After
    fun tearDown() = TestSite.serveDefaultConfig()

    @Test
    fun canonicalSortsKeysEscapesAndTakesIntegersOnly() {
        val obj = JSONObject()
            .put("b", JSONArray().put(2).put(JSONObject.NULL).put(true))
            .put("a", "q\"\\\n\r\t\b\u000C\u0001é")
            .put("c", 3.0)
        assertEquals("""{"a":"q\"\\\n\r\t\b\f\u0001é","b":[2,null,true],"c":3}""", AppConfigCrypto.canonical(obj))
        // A number with a fraction, such as 1.5, has no canonical form, so canonical throws
        // instead of writing it.
        assertThrows(IllegalArgumentException::class.java) { AppConfigCrypto.canonical(JSONObject().put("x", 1.5)) }
    }

    @Test
    fun verifyAcceptsTheStubSignatureOnlyForUnchangedText() {
        TestSite.serveConfig("""{"schema":1,"version":1,"z":"行\n\t\u0002","entries":[],"directives":[]}""")
        val signed = TestSite.fetch("/api/app/config")
        assertTrue(AppConfigCrypto.verify(signed))
        // Editing a signed field, swapping the signature or dropping it must each fail
        // verification, and so must text that is not JSON.
        assertFalse(AppConfigCrypto.verify(JSONObject(signed).put("version", 2).toString()))
        assertFalse(AppConfigCrypto.verify(JSONObject(signed).put("signature", "AAAA").toString()))
        assertFalse(AppConfigCrypto.verify(JSONObject(signed).apply { remove("signature") }.toString()))
        assertFalse(AppConfigCrypto.verify("not json"))
    }
}
