/*
 * Robolectric tests of the activation gate. Each test builds MainActivity, drives its Compose
 * scene through the Rig and scene helpers, and then checks Prefs, toasts and the shown text. Some
 * tests run against a LicenceServer on port 8080 and some have nothing listening there.
 * withLicenceServer stops the server in finally, so a failed assertion still frees the port for
 * the next test.
 */
package com.velsanex

import licence.LicenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest : Rig() {

    private fun <T> withLicenceServer(block: () -> T): T {
        val server = LicenceServer.start(8080)
        try { return block() } finally { server.stop() }
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().scene!!

    @Test
    fun cardIsRefusedByTheLicenceServerAndEmptyCardIsBlocked() = withLicenceServer {
        Prefs.activated = false
        val scene = start()
        // With card field 0 still empty, click returns false because the 激活 node carries Disabled.
        // After typing a card, the same click goes through.
        assertFalse(scene.click("激活"))
        scene.type(0, "abcd-1234")
        assertTrue(scene.click("激活"))
        await("refusal") { scene.shows("卡密无效或已被使用") }
        assertFalse(Prefs.activated)
        // A refused card must leave no token behind, and the tabs stay hidden.
        assertEquals("", Prefs.token)
        assertFalse(scene.shows("设置"))
    }

    @Test
    fun unreachableServerShowsNetworkError() {
        Prefs.activated = false
        val scene = start()
        scene.type(0, "abcd-1234")
        scene.click("激活")
        await("network error") { scene.shows("网络异常：") }
        assertFalse(Prefs.activated)
    }

    @Test
    fun storedActivationRefusedAtStartGoesBackToActivationPage() = withLicenceServer {
        // Rig.up already set activated. This test also stores a card and token so the start-up
        // check runs, and the refusal turns activation off again.
        Prefs.card = "ABCD-1234"; Prefs.token = "t"
        val scene = start()
        await("activation page") { scene.shows("首次使用需要卡密激活") }
        assertFalse(Prefs.activated)
        assertEquals("授权已失效（授权服务器替身：一律拒绝）", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedActivationStaysOpenWhenServerIsUnreachable() {
        val scene = start()
        await("verify done") { LinkStateBus.logs.value.any { it.contains("卡密校验未完成") } }
        assertTrue(Prefs.activated)
        assertTrue(scene.shows("设置"))
    }
}
