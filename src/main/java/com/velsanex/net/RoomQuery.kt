/*
 * Runs one request-response exchange with the configured server on the IO dispatcher: it opens a
 * TCP connection, writes one JSON line holding the room and this client's cid, reads one line back
 * and maps it to RoomStatus. Bad input, a missing host, an empty reply and thrown exceptions all
 * become a RoomStatus with ok false and a reason in msg.
 */
package com.velsanex.net

import com.velsanex.Prefs
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * RoomQuery：向服务器查询房间状态的一次性请求。
 *
 * 流程：短连接 → 发 {type:ROOM_QUERY, room, cid} → 读一行响应 → 断开。
 */
object RoomQuery {

    /**
     * 查询房间状态（走 IO 调度器）。
     * @param room 房间号，非正数直接返回失败
     * @return 服务器返回的房间状态；出错时 ok=false，msg 为失败原因。
     */
    suspend fun check(room: Int): RoomStatus = withContext(Dispatchers.IO) {
        // A room of zero or below is rejected before any network work.
        if (room <= 0) return@withContext RoomStatus(false, 0, false, emptyList(), "房间号非法")
        val host = Prefs.effectiveServerHost
        if (host.isBlank()) return@withContext RoomStatus(false, 0, false, emptyList(), "未配置服务器地址")
        try {
            // use closes the socket on every path, including the early return inside.
            Socket().use { s ->
                s.tcpNoDelay = true
                // 连接与读取各 4s 超时
                s.connect(InetSocketAddress(host, Prefs.serverPort), 4000)
                // This read timeout applies to readLine; a silent server throws after 4s, and the
                // catch below handles it.
                s.soTimeout = 4000
                // Autoflush makes println send at once; the server must answer with a
                // newline-terminated line.
                PrintWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8), true).println(
                    JSONObject()
                        .put("type", "ROOM_QUERY")
                        .put("room", room)
                        .put("cid", Prefs.cid)
                        .toString()
                )
                val line = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine()
                // null means the server closed the connection without replying.
                if (line.isNullOrBlank()) return@withContext RoomStatus(false, 0, false, emptyList(), "服务器无响应")
                // A malformed reply throws JSONException, which ends up in msg.
                val j = JSONObject(line)
                val rolesArr = j.optJSONArray("roles")
                // A missing roles array gives an empty list.
                val roles = if (rolesArr == null) emptyList() else {
                    (0 until rolesArr.length()).map { rolesArr.optString(it) }
                }
                // Absent fields default to false, 0 or an empty msg.
                RoomStatus(
                    ok = j.optBoolean("ok", false),
                    count = j.optInt("count", 0),
                    full = j.optBoolean("full", false),
                    roles = roles,
                    msg = j.optString("msg")
                )
            }
        } catch (e: Exception) {
            // An exception without a message falls back to a fixed reason.
            RoomStatus(false, 0, false, emptyList(), e.message ?: "网络不可用")
        }
    }
}
