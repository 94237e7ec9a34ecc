package com.fenravia.ang.util

import org.json.JSONObject
import java.util.Base64

object AngConfigManager {
    /** A V2Ray server: its name ("ps") and its vmess JSON. */
    class VmessBean(val remarks: String, val json: String)

    class AngConfig(var index: Int = -1, val vmess: MutableList<VmessBean> = mutableListOf())

    val configs = AngConfig()

    /**
     * Adds the server of a "vmess://<base64 of its JSON>" link and selects it.
     * Returns 0 when imported, -1 when the link is refused.
     */
    fun importoneConfig(server: String, subid: String): Int {
        if (!server.startsWith("vmess://")) return -1
        val bean = try {
            // Maps the URL-safe '-' and '_' to '+' and '/', so links in either alphabet decode.
            val json = String(Base64.getDecoder().decode(server.substring(8).replace('-', '+').replace('_', '/')))
            val vmess = JSONObject(json)
            // Only presence is checked: a missing add or id throws, and port may be a number or a
            // numeric string.
            vmess.getString("add")
            vmess.getInt("port")
            vmess.getString("id")
            // Keeps the JSON text as decoded, not the parsed object.
            VmessBean(vmess.optString("ps"), json)
        } catch (e: Exception) {
            return -1
        }
        configs.vmess.add(bean)
        /**
         * The newest import becomes the selected server.
         */
        configs.index = configs.vmess.lastIndex
        return 0
    }
}
