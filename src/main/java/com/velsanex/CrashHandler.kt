/*
 * Installs a process-wide uncaught-exception handler and then passes each exception on to the
 * handler that was set before it. The handler writes a text report into the app's files directory:
 * time, uptime, device, thread, exception, stack and up to five causes. A separate flag file marks
 * the report as unread. takePending returns the report once and drops the flag, while
 * lastCrashText reads it at any time. init must run first; until then the read methods return
 * null.
 */
package com.velsanex

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全局异常捕获器。
 *
 * 工作方式：捕获未处理异常 → 把「堆栈 + 设备信息 + 存活时长」写进文件 → 再交给原有的处理器。
 * 之后由 [takePending] 把上一次的崩溃报告读出来。
 */
object CrashHandler {

    private const val CRASH_FILE = "last_crash.txt"
    private const val PENDING_FILE = "crash_pending"

    private lateinit var ctx: Context
    /**
     * Set in init. A crash 2500 ms later is under 3000 ms, so the report marks it as crashing
     * right after opening.
     */
    private var startedAt = 0L

    fun init(context: Context) {
        ctx = context.applicationContext
        startedAt = System.currentTimeMillis()
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { save(throwable, thread) }
            // save runs inside runCatching, so a failed write still lets the previous handler run.
            // If there was no previous handler, nothing more happens here.
            prev?.uncaughtException(thread, throwable)
        }
    }

    private fun save(throwable: Throwable, thread: Thread) {
        val uptime = System.currentTimeMillis() - startedAt
        val sb = StringBuilder()
        sb.appendLine("崩溃时间 : ${stamp()}")
        sb.appendLine("存活时长 : $uptime ms${if (uptime < 3000) "  ← 很短，属于「一打开就崩」" else ""}")
        sb.appendLine("设备型号 : ${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine("系统版本 : Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        sb.appendLine("线程     : ${thread.name}")
        sb.appendLine("异常类型 : ${throwable.javaClass.name}")
        sb.appendLine("异常信息 : ${throwable.message ?: "(无)"}")
        sb.appendLine("")
        sb.appendLine("---- 堆栈 ----")
        sb.append(stackOf(throwable))

        // 把 cause 链也记上（最多 5 层）
        var cause = throwable.cause
        var depth = 0
        while (cause != null && depth < 5) {
            sb.appendLine("")
            sb.appendLine("---- 原因 ${depth + 1} ----")
            sb.appendLine("${cause.javaClass.name}: ${cause.message ?: "(无)"}")
            sb.append(stackOf(cause))
            cause = cause.cause
            depth++
        }
        File(ctx.filesDir, CRASH_FILE).writeText(sb.toString())
        // Each crash overwrites the single report. The flag is written after the report, so a
        // failed report write leaves no flag behind.
        File(ctx.filesDir, PENDING_FILE).writeText("1")
    }

    private fun stackOf(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    /** 若有尚未取走的崩溃记录，返回其文本并清掉标记（只返回一次）。 */
    fun takePending(): String? {
        return runCatching {
            val pending = File(ctx.filesDir, PENDING_FILE)
            // runCatching is inline, so this return exits takePending with null.
            if (!pending.exists()) return null
            val text = File(ctx.filesDir, CRASH_FILE).readText()
            // The flag is removed only after a successful read, so a failed read keeps the report
            // pending.
            pending.delete()
            text
        }.getOrNull()
    }

    /** 查看最近一次崩溃（无论是否已取走过）。 */
    fun lastCrashText(): String? =
        runCatching {
            val f = File(ctx.filesDir, CRASH_FILE)
            if (f.exists()) f.readText() else null
        }.getOrNull()

    fun clear() = runCatching {
        File(ctx.filesDir, CRASH_FILE).delete()
        File(ctx.filesDir, PENDING_FILE).delete()
    }

    private fun stamp() =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
}
