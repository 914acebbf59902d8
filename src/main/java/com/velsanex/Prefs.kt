/*
 * Wraps one private SharedPreferences file behind typed properties; init must run before any
 * property is used, because the lateinit fields throw otherwise. Reads fall back to defaults when
 * a key is absent, and most string setters trim before saving. Some values are derived rather than
 * stored as typed: the effective server host, the numeric room, the generated connection id and
 * the device id.
 */
package com.velsanex

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

/** 本机设置（SharedPreferences）。 */
object Prefs {

    private lateinit var sp: SharedPreferences
    private lateinit var ctx: Context

    fun init(context: Context) {
        ctx = context.applicationContext
        sp = ctx.getSharedPreferences("phonelink", Context.MODE_PRIVATE)
    }

    /**
     * The elvis operator covers a stored null; an absent key already yields def.
     */
    private fun str(key: String, def: String = "") = sp.getString(key, def) ?: def
    private fun put(key: String, v: String) = sp.edit().putString(key, v).apply()

    /**
     * A missing or unknown code resolves to CONTROLLER through Role.of.
     */
    var role: Role
        get() = Role.of(sp.getString("role", Role.CONTROLLER.code))
        set(v) = put("role", v.code)

    /** true = 中继模式，false = 局域网直连模式 */
    var usingRelay: Boolean
        get() = sp.getBoolean("using_relay", true)
        set(v) = sp.edit().putBoolean("using_relay", v).apply()

    var serverHost: String
        get() = str("server_host")
        set(v) = put("server_host", v.trim())

    /** 设置里的服务器地址，未填时用内置默认值。 */
    val effectiveServerHost: String get() = serverHost.ifBlank { BuildConfig.DEFAULT_SERVER_HOST }

    /** 中继服务器端口 */
    val serverPort: Int get() = 7788

    /** 直连模式下被控端监听的信令端口 */
    val signalPort: Int get() = 7789

    var room: String
        get() = str("room", BuildConfig.DEFAULT_ROOM_CODE)
        set(v) = put("room", v.trim())

    var roomC: String
        get() = str("room_c")
        set(v) = put("room_c", v.trim())

    /** 本机所在房间号；C 角色的房间就是它的 C 房间。空或非数字为 0。 */
    val roomInt: Int get() = if (role == Role.C) roomCInt else room.trim().toIntOrNull() ?: 0

    /**
     * Non-numeric text maps to 0; for example " 12 " gives 12 after trim, while "12a" gives 0.
     */
    val roomCInt: Int get() = roomC.trim().toIntOrNull() ?: 0

    /** 直连模式下被控端的 IP */
    var peerIp: String
        get() = str("peer_ip")
        set(v) = put("peer_ip", v.trim())

    /** 本机连接标识：首次生成后保留，用于服务器识别重连。 */
    val cid: String
        get() = str("cid").ifBlank { UUID.randomUUID().toString().replace("-", "").take(16).also { put("cid", it) } }

    /**
     * Stored untrimmed, unlike the host, room and IP fields.
     */
    var card: String
        get() = str("card")
        set(v) = put("card", v)

    var token: String
        get() = str("token")
        set(v) = put("token", v)

    var activated: Boolean
        get() = sp.getBoolean("activated", false)
        set(v) = sp.edit().putBoolean("activated", v).apply()

    /** 卡密绑定用的设备标识。 */
    val deviceId: String
        /**
         * Falls back to cid when ANDROID_ID is null or blank, and cid generates a 16-character
         * value when none is stored, so the result is not empty once init has run.
         */
        @SuppressLint("HardwareIds")
        get() = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().ifBlank { cid }
}
