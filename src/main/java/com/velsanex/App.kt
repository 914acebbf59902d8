/*
 * Sets up app-wide singletons at startup, installing CrashHandler first so failures in the later
 * initializers are still recorded.
 */
package com.velsanex

import android.app.Application
import com.velsanex.util.Notify
import java.io.File

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        CrashHandler.init(this)
        Prefs.init(this)
        // 连接诊断日志写入外部文件目录
        LinkStateBus.logFile = File(getExternalFilesDir(null), "phonelink_diag.log")
        Notify.init(this)
    }
}
