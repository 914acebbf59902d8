package com.velsanex

import android.os.Looper
import com.velsanex.service.LinkService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays Android's part for the app under Robolectric. It builds App and MainActivity,
 * hands each service intent the app sends to one LinkService, runs the main looper, prints the
 * app's log lines as they come and writes the screen to a PNG. Steps come from -Dsteps, e.g.
 * "type:0:ABC;click:激活;wait:3" (wait:SECONDS, click:TEXT, type:FIELD:TEXT, png:FILE).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val scene = Robolectric.buildActivity(MainActivity::class.java).setup().get().scene!!
        val service by lazy { Robolectric.buildService(LinkService::class.java).create() }
        var printed = 0
        fun pump(seconds: Double) {
            val end = System.currentTimeMillis() + (seconds * 1000).toLong()
            do {
                shadowOf(Looper.getMainLooper()).idle()
                generateSequence { shadowOf(app).nextStartedService }.forEach { service.withIntent(it).startCommand(0, 1) }
                val lines = LinkStateBus.logFile?.takeIf { it.exists() }?.readLines().orEmpty()
                lines.drop(printed).forEach { println("[app] " + it.substringAfter('\t')) }
                printed = lines.size
                scene.frame()
                Thread.sleep(100)
            } while (System.currentTimeMillis() < end)
        }
        fun png(path: String) {
            File(path).writeBytes(scene.png())
            println("[start] screen written to $path")
        }
        pump(1.0)
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val (cmd, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("[start] $step")
            when (cmd) {
                "wait" -> pump(arg.toDouble())
                "click" -> if (!scene.click(arg)) println("[start] \"$arg\" is disabled")
                "type" -> arg.split(':', limit = 2).let { scene.type(it[0].toInt(), it[1]) }
                "png" -> png(arg)
            }
            pump(0.5)
        }
        png(System.getProperty("png", "target/screen.png"))
    }
}
