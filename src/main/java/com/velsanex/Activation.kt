/*
 * Sends card activation and token checks as JSON POST requests to port 8080 of the configured
 * server host, and turns each reply into a Result. activate and verify only build the request
 * body. post looks up the host, connects, writes, reads and parses the reply. A missing host, a
 * bad URL, an I/O failure or an unparsable reply comes back as a Result with networkError set,
 * instead of as an exception.
 */
package com.velsanex

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 卡密激活：调用激活服务器 /activate 与 /verify。 */
object Activation {

    /**
     * ok, msg and token come from the reply JSON. networkError is set only when post failed
     * locally or could not parse a reply.
     */
    data class Result(
        val ok: Boolean,
        val msg: String,
        val token: String = "",
        val networkError: Boolean = false,
    )

    private const val TIMEOUT_MS = 8000

    fun activate(card: String, device: String): Result =
        post("/activate", JSONObject().put("card", card).put("device", device).put("ver", 1))

    /** 调用 /verify 校验已有 token。 */
    fun verify(card: String, device: String, token: String): Result =
        post("/verify", JSONObject().put("card", card).put("device", device).put("token", token).put("ver", 1))

    /** 取当前配置的服务器主机名（去掉协议与路径）；激活服务器在其 8080 端口。 */
    private fun host(): String =
        Prefs.effectiveServerHost
            .removePrefix("http://").removePrefix("https://").substringBefore('/').trim()

    private fun post(path: String, body: JSONObject): Result {
        val h = host()
        if (h.isBlank()) return Result(false, "未配置服务器地址，无法激活", networkError = true)
        val conn: HttpURLConnection = try {
            URL("http://$h:8080$path").openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return Result(false, "服务器地址无效：" + (e.message ?: h), networkError = true)
        }
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, so the server's JSON msg still reaches
            // the caller. A null errorStream gives empty text, which fails parsing and ends up in
            // the catch below.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val o = JSONObject(text)
            // Missing fields default to false and to empty strings.
            Result(o.optBoolean("ok"), o.optString("msg"), o.optString("token"))
        } catch (e: Exception) {
            Result(false, "网络异常：" + (e.message ?: "无法连接激活服务器"), networkError = true)
        } finally {
            conn.disconnect()
        }
    }
}
