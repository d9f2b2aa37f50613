/*
 * Checks how AppConfigParser maps config JSON into entries, sources, directives, signature and raw
 * text, and which input it refuses to parse. It then checks its numeric version comparison and
 * DirectiveEngine.evaluate, which turns a parsed config plus an app version into one Applied
 * result: the chosen update, merged feature flags, matching notices, maintenance and logout. A
 * config whose expiresAt has passed yields an empty, expired result.
 */
package online.in7.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {

    /**
     * Wraps the given directives in a schema-1, version-7 config with one entry and one source.
     * The !! fails the test if parsing refuses it.
     */
    private fun config(directives: String, expiresAt: String = "") = AppConfigParser.parse(
        """{"schema":1,"version":7,"issuedAt":"2026-01-01T00:00:00Z","expiresAt":"$expiresAt",
           "entries":[{"url":"https://a.example","kind":"domain","priority":2}],
           "sources":["https://a.example/api/app/config"],"directives":[$directives],"signature":"c2ln"}""",
    )!!

    @Test
    fun parserMapsAFullConfigAndRefusesOthers() {
        val c = config("""{"id":"n1","type":"notice","priority":3,"when":{"platform":"android","appVersionBelow":2},"payload":{"text":"hi"}}""")
        assertEquals(7, c.version)
        assertEquals(listOf(AppConfigEntry("https://a.example", "domain", 2)), c.entries)
        assertEquals(listOf("https://a.example/api/app/config"), c.sources)
        val d = c.directives.single()
        assertEquals("n1" to "notice", d.id to d.action)
        // Condition values are kept as strings, so the integer 2 reads back as "2".
        assertEquals(mapOf("platform" to "android", "appVersionBelow" to "2"), d.conditions)
        assertEquals("hi", d.payload.getString("text"))
        assertEquals("c2ln", c.signature)
        assertTrue(c.raw.contains("\"version\":7"))

        assertNull(AppConfigParser.parse("not json"))
        // Both a schema of 2 and a missing schema are refused with null.
        assertNull(AppConfigParser.parse("""{"schema":2,"version":1}"""))
        assertNull(AppConfigParser.parse("""{"version":1}"""))
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // Parts are compared as numbers, so 1.2 is below 1.10 (2 < 10) and 1.10 is above 1.9.
        // Missing parts count as zero, so 1.0 equals 1.0.0.
        assertTrue(AppConfigParser.compareVersions("1.0.1", "1.2") < 0)
        assertTrue(AppConfigParser.compareVersions("1.2", "1.10") < 0)
        assertTrue(AppConfigParser.compareVersions("1.10", "1.9") > 0)
        assertEquals(0, AppConfigParser.compareVersions("1.0", "1.0.0"))
    }

    @Test
    fun directivesFollowPriorityConditionsAndExpiry() {
        // Evaluated as app version 1.0.1, against which each directive's conditions are checked.
        val applied = DirectiveEngine.evaluate(config("""
            {"id":"u2","type":"update","priority":5,"payload":{"url":"https://a.example/b.apk","minVersion":"2.0"}},
            {"id":"u1","type":"update","priority":1,"payload":{"url":"https://a.example/a.apk","minVersion":"1.5","force":true}},
            {"id":"f2","type":"feature","priority":9,"payload":{"native_player":true,"share_link":false}},
            {"id":"f1","type":"feature","priority":2,"payload":{"native_player":false,"x":"no"}},
            {"id":"n-old","type":"notice","when":{"appVersionBelow":"1.0.1"},"payload":{"text":"old"}},
            {"id":"n-new","type":"notice","when":{"appVersionAtLeast":"1.0.1","platform":"android"},"payload":{"text":"new","dismissible":false}},
            {"id":"n-ios","type":"notice","when":{"platform":"ios"},"payload":{"text":"ios"}},
            {"id":"n-key","type":"notice","when":{"region":"cn"},"payload":{"text":"key"}},
            {"id":"m","type":"maintenance","payload":{"until":"22:00"}},
            {"id":"x","type":"confetti","payload":{}},
            {"id":"l","type":"logout","priority":0}
        """), "1.0.1")
        // u1 (priority 1) is chosen over u2 (priority 5), and its force flag is carried through.
        assertEquals("u1", applied.update?.id)
        assertTrue(applied.update!!.force)
        // Flags merge per key, with the lower priority number winning: f1 (2) sets native_player
        // false over f2 (9). share_link appears only in f2, so it keeps false, and the string
        // value of x is dropped.
        assertEquals(mapOf("native_player" to false, "share_link" to false), applied.flags)
        // Only n-new survives. n-old requires a version below 1.0.1, n-ios wants another platform,
        // and n-key uses a condition key the engine does not match.
        assertEquals(listOf("new"), applied.notices.map { it.text })
        assertFalse(applied.notices[0].dismissible)
        // Maintenance without text gets the built-in default message, while until is passed
        // through.
        assertEquals("服务器维护中，请稍后再试", applied.maintenance?.text)
        assertEquals("22:00", applied.maintenance?.until)
        // The unknown type confetti is ignored, and logout needs no payload.
        assertTrue(applied.logout)
        assertFalse(applied.expired)

        // A past expiresAt discards every directive and sets only expired, while a future time
        // with a +08:00 offset still applies the logout.
        val expired = DirectiveEngine.evaluate(config("""{"id":"l","type":"logout"}""", "2000-01-01T00:00:00Z"), "1.0.1")
        assertEquals(DirectiveEngine.Applied(expired = true), expired)
        assertTrue(DirectiveEngine.evaluate(config("""{"id":"l","type":"logout"}""", "2999-01-01T00:00:00+08:00"), "1.0.1").logout)
    }
}
