/*
 * Keeps remote feature switches in memory. apply replaces the override map wholesale, and reads
 * check overrides, then built-in defaults, then true.
 */
package online.in7.app.net

/**
 * 远程功能开关：flags 指令的当前应用值（进程内存）。
 * 各开关的默认值内置，保证未收到配置时也有确定行为。
 */
object FeatureFlags {

    /** 内置默认值：远程未下发时的确定行为 */
    private val defaults: Map<String, Boolean> = mapOf(
        "native_player" to true,
        "share_link" to true,
    )

    @Volatile
    private var overrides: Map<String, Boolean> = emptyMap()

    /** 用新的开关值整体覆盖 */
    fun apply(flags: Map<String, Boolean>) {
        // Keys missing from the new map fall back to their defaults.
        overrides = flags
    }

    fun isEnabled(key: String): Boolean = overrides[key] ?: defaults[key] ?: true

    /** 当前生效的全部开关 */
    fun all(): Map<String, Boolean> = defaults + overrides
}
