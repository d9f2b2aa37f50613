/*
 * Turns raw config JSON into an AppConfig. Text that is not a JSON object, or whose schema is not
 * 1, yields null. Otherwise missing fields fall back to defaults, entries without a url are
 * dropped, and the raw text is kept. compareVersions orders dotted version strings segment by
 * segment.
 */
package online.in7.app.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * app_config 解析：只认 schema 1；不是 JSON 或 schema 不认识时返回 null。
 * 不验签，验签见 [AppConfigCrypto]。
 */
object AppConfigParser {

    private const val SCHEMA = 1

    /** 未写 priority 时排在显式优先级之后。 */
    private const val DEFAULT_PRIORITY = 100

    fun parse(raw: String): AppConfig? {
        // A parse failure is caught and becomes null rather than an exception.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (obj.optInt("schema", 0) != SCHEMA) return null
        return AppConfig(
            schema = SCHEMA,
            version = obj.optInt("version", 0),
            issuedAt = obj.optString("issuedAt"),
            expiresAt = obj.optString("expiresAt"),
            entries = objects(obj.optJSONArray("entries")).mapNotNull { e ->
                val url = e.optString("url").trim()
                // Entry urls are trimmed and blank ones dropped; kind defaults to "domain".
                if (url.isEmpty()) null else AppConfigEntry(url, e.optString("kind", "domain"), e.optInt("priority", DEFAULT_PRIORITY))
            },
            sources = obj.arrayOfStrings("sources"),
            directives = objects(obj.optJSONArray("directives")).map { d ->
                val conditions = d.optJSONObject("when")
                AppDirective(
                    id = d.optString("id"),
                    action = d.optString("type"),
                    priority = d.optInt("priority", DEFAULT_PRIORITY),
                    conditions = conditions?.keys()?.asSequence()?.associateWith { conditions.opt(it).toString() }.orEmpty(),
                    payload = d.optJSONObject("payload") ?: JSONObject(),
                )
            },
            signature = obj.optString("signature").ifBlank { null },
            raw = raw,
        )
    }

    /** 按点分段逐段比数字："1.0.1" < "1.2" < "1.10"；缺的段按 0，段内只取开头的数字。 */
    fun compareVersions(a: String, b: String): Int {
        // "1.2" against "1.10" gives [1,2] and [1,10]; the second segment compares 2 with 10, so
        // the result is negative.
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val diff = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * Each segment keeps only its leading digits: "3-beta" gives 3, and "rc" or an empty segment
     * gives 0.
     */
    private fun parts(version: String): List<Int> =
        version.trim().split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    /**
     * Array items that are not objects are skipped.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}
