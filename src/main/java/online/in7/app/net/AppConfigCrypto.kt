/*
 * Checks that a config document was signed with the key embedded here. verify parses the raw text,
 * removes the signature field and rebuilds the rest into fixed bytes with canonical. It then
 * checks those bytes as a SHA256withECDSA signature. canonical must produce the same bytes as the
 * signer, so key order, escaping and number format cannot change without breaking every valid
 * signature.
 */
package online.in7.app.net

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * 验签 + canonical 序列化。签名针对规范 JSON（键排序、紧凑分隔、无空白）。
 */
object AppConfigCrypto {
    private const val PUBLIC_KEY_SPKI_B64: String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEKSu1nNR/YSl0IZuKvirBJaki944QcuadXAp7gBZrnCT4wmzoW06Ph1fxLOAYltRLuGTT9G1OqsNLZBEEIqkcfw=="

    const val verifyEnabled: Boolean = true

    /**
     * 去掉 `signature` 字段后，按规范 JSON 校验签名。
     * 解析失败、缺签名或校验出错都返回 false。
     */
    fun verify(raw: String): Boolean {
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return false
        // A missing or blank signature fails at once. The field is removed before serializing
        // because the signature cannot cover itself.
        val sig = obj.optString("signature", "").ifBlank { null } ?: return false
        obj.remove("signature")
        val payload = try {
            // toByteArray defaults to UTF-8, so non-ASCII text that quote leaves unescaped is
            // encoded as UTF-8.
            canonical(obj).toByteArray()
        } catch (e: Exception) {
            return false
        }
        return try {
            // Any decoding, key or verification exception yields false instead of propagating.
            val spki = Base64.decode(PUBLIC_KEY_SPKI_B64, Base64.NO_WRAP)
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key)
                update(payload)
            }.verify(Base64.decode(sig, Base64.NO_WRAP))
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 规范 JSON：对象键按字典序、数组保序、String/Boolean/Null 各按 JSON 转义写、整数按字面量，非整数数字直接拒绝。
     * 非 ASCII 字符不转义、直接输出 UTF-8。
     */
    fun canonical(node: Any?): String = when (node) {
        null, JSONObject.NULL -> "null"
        is Boolean -> if (node) "true" else "false"
        // 整数类型直接写成裸数字字面量。
        is Int, is Long, is Short, is Byte -> node.toString()
        // 其他数字只接受整数值，非整数直接报错。
        is Number -> {
            val value = node.toDouble()
            // A whole-valued double is written without a fraction, so 3.0 becomes 3, while 2.5 or
            // NaN is rejected. verify catches this exception and returns false.
            if (value.isNaN() || value.isInfinite() || value != kotlin.math.floor(value)) {
                throw IllegalArgumentException("配置里只允许整数：$node")
            }
            value.toLong().toString()
        }
        is String -> quote(node)
        is JSONObject -> {
            // Keys are sorted by String natural order, which is UTF-16 code unit order.
            node.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
                quote(key) + ":" + canonical(node.opt(key))
            }
        }
        is JSONArray -> (0 until node.length()).joinToString(",", "[", "]") { canonical(node.opt(it)) }
        else -> throw IllegalArgumentException("不支持的配置类型：${node.javaClass.name}")
    }

    /** JSON 字符串转义：引号、反斜杠、控制字符。 */
    private fun quote(value: String): String {
        val sb = StringBuilder(value.length + 8).append('"')
        for (ch in value) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (ch.code < 0x20) sb.append("\\u").append(String.format("%04x", ch.code)) else sb.append(ch)
            }
        }
        return sb.append('"').toString()
    }
}
