/*
 * With no Rig, no relay runs and activation is not preset. The first start shows the activation
 * page, and a new activity built after Prefs.activated is set shows the tabs.
 */
package com.velsanex

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartShowsActivationThenTabsOnceActivated() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get().scene!!
        assertTrue(first.shows("首次使用需要卡密激活，一卡一机绑定"))
        assertFalse(first.shows("设置"))

        Prefs.activated = true
        val scene = Robolectric.buildActivity(MainActivity::class.java).setup().get().scene!!
        // 通话, 设置 and 日志 are the three tab labels.
        assertTrue(scene.texts().containsAll(listOf("通话", "设置", "日志")))
        assertTrue(scene.shows("本机角色："))
    }
}
