package online.in7.app.net

/** 配置入口条目。 */
data class AppConfigEntry(
    val url: String,
    val kind: String,
    val priority: Int,
)
