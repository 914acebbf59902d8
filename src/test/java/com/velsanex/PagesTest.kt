/*
 * Tests the settings, log and crash pages and the Wi-Fi IP hint by driving MainActivity's scene.
 * Each test checks the resulting Prefs, LinkStateBus state, started activities and the exported
 * log file.
 */
package com.velsanex

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings
import com.velsanex.call.CallController
import java.io.File
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class PagesTest : Rig() {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().scene!!

    @Test
    fun settingsAreSavedAndTheLinkRestartsWithThem() {
        // serverHost is blanked so that typing into field 0 sets it. Field 1 is the room.
        Prefs.serverHost = ""
        val scene = start()
        scene.click("设置")
        scene.click(Role.HOST.label)
        scene.type(0, "127.0.0.1")
        scene.type(1, "8")
        // Saving with host() restarts the link with the new role and room, so the app joins room 8
        // as B.
        scene.click("保存"); host()
        assertEquals(Role.HOST, Prefs.role)
        assertEquals(8, Prefs.roomInt)
        val a = join(8, "A")
        a.handshake()
        await("READY in room 8") { LinkStateBus.link.value == LinkState.READY }
        scene.click("查询房间")
        // The room query sees the app and peer A, so room 8 reports two members and full.
        await("room query") { scene.shows("房间 8：2 人（已满），角色：") }

        scene.click("申请忽略电池优化（后台常驻）")
        // The battery button starts the system request-ignore-optimizations screen.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        scene.click("直连模式")
        scene.click(Role.CONTROLLER.label)
        // Direct mode plus the controller role brings up the field for B's IP.
        assertTrue(scene.shows("被控端 B 的 IP"))
    }

    @Test
    fun ipHintNeedsAWifiAddressAndHidesAnUnknownSsid() {
        // With no Wi-Fi address the hint is empty. Once an address is set, the unknown SSID adds
        // no line, leaving only the IP and signal port.
        assertTrue(CallController.dumpIpHint(app).isEmpty())
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"))
        shadowOf(info).setSSID("\"<unknown ssid>\"")
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        assertEquals(listOf("本机 Wi-Fi IP：192.168.1.23", "信令端口：${Prefs.signalPort}"), CallController.dumpIpHint(app))
    }

    @Test
    fun logPageShowsExportsAndClears() {
        LinkStateBus.log("测试日志行")
        LinkStateBus.setPeerInfo("Pixel 9"); LinkStateBus.setPeerVersion("1.26")
        LinkStateBus.noteDrop("心跳超时")
        val scene = start()
        scene.click("日志")
        assertTrue(scene.shows("测试日志行"))
        assertTrue(scene.shows("对端设备：Pixel 9 · v1.26"))
        assertTrue(scene.shows("最近：心跳超时"))

        // Export writes the log to phonelink_diag.log under the external files directory. The
        // started activity's EXTRA_INTENT carries the same text in EXTRA_TEXT.
        val file = File(app.getExternalFilesDir(null), "phonelink_diag.log")
        scene.click("导出日志")
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(file.readText(), shared.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(file.readText().contains("测试日志行"))

        // Clearing empties the bus, truncates the file to "" and removes the line from screen.
        scene.click("清空日志")
        assertTrue(LinkStateBus.logs.value.isEmpty())
        assertEquals("", file.readText())
        assertFalse(scene.shows("测试日志行"))
    }

    @Test
    fun crashIsShownOnceAtTheNextStartAndCanBeCleared() {
        // An uncaught exception on another thread is recorded, so the next activity start shows
        // its message.
        thread { throw IllegalStateException("boom-42") }.join()
        val first = start()
        assertTrue(first.shows("上次运行发生崩溃"))
        assertTrue(first.shows("boom-42"))
        first.click("知道了")
        assertFalse(first.shows("上次运行发生崩溃"))

        // After 知道了 the banner stays hidden on later starts, but the record remains on the log
        // page until 清除崩溃记录 deletes it.
        val next = start()
        assertFalse(next.shows("上次运行发生崩溃"))
        next.click("日志")
        assertTrue(next.shows("最近一次崩溃"))
        next.click("清除崩溃记录")
        assertNull(CrashHandler.lastCrashText())
        assertFalse(next.shows("最近一次崩溃"))
    }
}
