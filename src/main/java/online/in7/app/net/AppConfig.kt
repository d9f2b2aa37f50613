package online.in7.app.net

/**
 * app_config 解析模型。
 */
data class AppConfig(
    val schema: Int,
    val version: Int,
    val issuedAt: String,
    val expiresAt: String,
    val entries: List<AppConfigEntry>,
    val sources: List<String>,
    val directives: List<AppDirective>,
    val signature: String?,
    /** 解析前的原文。 */
    val raw: String,
)
