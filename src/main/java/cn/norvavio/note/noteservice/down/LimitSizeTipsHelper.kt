/*
 * Reads the size limit from config section 59676 once and caches it in memory, so later reads skip
 * the config lookup.
 */
package cn.norvavio.note.noteservice.down

import config.ConfigManager

object LimitSizeTipsHelper {
    private var cachedLimitSize: Int? = null

    val limitSize: Int
        get() {
            if (cachedLimitSize != null) {
                return cachedLimitSize!!
            }
            val settings = ConfigManager.getInstance().configs
            val section = settings?.getConfig(59676)
            // Falls back to 20 when the configs, the section or the key are missing, and caches
            // that fallback too, so a config that loads later is not picked up.
            val limitSize = section?.getInt("size_limit", 20) ?: 20
            cachedLimitSize = limitSize
            return limitSize
        }
}
