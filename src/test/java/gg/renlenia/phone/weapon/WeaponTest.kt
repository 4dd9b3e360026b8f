/*
 * Tests the weapon client through a TestHost session. Server weapon messages set the key, the ammo
 * and effects, keys and mouse buttons send requests, and the sound log of method_1483 shows which
 * clip sounds played. Timed effects such as clip sound tracks, the aiming ease and the recoil
 * settle are checked by sleeping in real time and then ticking once so the client catches up. The
 * gun message sets mag 12, max 17 and res 34, which later messages partly override.
 */
package gg.renlenia.phone.weapon

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.CrosshairStore
import net.minecraft.class_11659
import net.minecraft.class_1268
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2960
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_9334
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Weapons: ammo HUD, reload, inspect, aim, recoil, sounds, the weapon in hand. The clips and their sound
 * tracks are the mod's own placeholders (assets/mrp_phone/weapons/block17.anim.json, 0.2 s between sounds).
 */
class WeaponTest {

    private val gun = """{"t":"weapon","key":"block17","mag":12,"max":17,"res":34}"""

    /**
     * Keeps only log entries naming weapon.block17 and cuts each one to the sound name between
     * .block17. and the first space.
     */
    private fun sounds() = TestHost.launcher.client.method_1483().log.filter { "weapon.block17" in it }.map { it.substringAfter(".block17.").substringBefore(' ') }

    @Test
    fun `a weapon frame shows the ammo, the last fifth warns, F12 hides it and an empty key takes the weapon away`() {
        val l = TestHost.session(gun)
        assertTrue(l.texts(true).containsAll(listOf("12", "/ 34")))
        l.server("""{"t":"weapon","key":"block17","mag":3}""")
        // 3 of a maximum of 17 lies in the last fifth (17 / 5 = 3.4), so the count is drawn in the
        // warning colour.
        assertEquals(0xFFF2B33D.toInt(), l.frame.ops.first { it.text == "3" }.color)
        l.press("F12")
        assertFalse("/ 34" in l.texts(true))
        // The second press shows the HUD again before the empty-key check.
        l.press("F12")
        // An empty key removes the weapon itself rather than only hiding the HUD.
        l.server("""{"t":"weapon","key":""}""")
        assertFalse("/ 34" in l.texts(true))
        assertFalse(WeaponClient.hasWeapon())
    }

    @Test
    fun `R reloads, holding the right button aims only with a weapon, and Z plays the inspect clip's sound track`() {
        val l = TestHost.session()
        l.press("MOUSE_RIGHT")
        assertTrue(TestHost.sent("weapon.ads").isEmpty())
        l.server(gun)
        l.command("hold MOUSE_RIGHT")
        l.command("release MOUSE_RIGHT")
        assertEquals(listOf(true, false), TestHost.sent("weapon.ads").map { it["on"].asBoolean })
        l.press("R")
        assertEquals(1, TestHost.sent("weapon.reload").size)
        // Cleared so only the inspect clip's sounds are counted.
        l.client.method_1483().log.clear()
        l.press("Z")
        assertEquals(listOf("inspect_raise"), sounds())
        // 250 ms is past the 0.2 s gap to the next sound, and the tick lets the track play it.
        Thread.sleep(250)
        l.tick(1)
        assertEquals(listOf("inspect_raise", "inspect_turn"), sounds().take(2))
    }

    @Test
    fun `a clip's later sounds are dropped when another clip starts or the weapon changes`() {
        val l = TestHost.session(gun)
        l.client.method_1483().log.clear()
        // The reload fx starts that clip's track, Z starts inspect and drops the rest of it, a
        // second reload replaces inspect, and the key change drops that too, so only the three
        // opening sounds remain.
        l.server("""{"t":"weapon","key":"block17","fx":"reload"}""")
        l.press("Z")
        l.server("""{"t":"weapon","key":"block17","fx":"reload"}""")
        l.server("""{"t":"weapon","key":"blaze_rifle"}""")
        Thread.sleep(250)
        l.tick(1)
        assertEquals(listOf("reload_start", "inspect_raise", "reload_start"), sounds())
    }

    @Test
    fun `aiming hides the crosshair once the weapon drawn in hand has eased into the sights`() {
        val l = TestHost.session("""{"t":"weapon","key":"block17","ads":true}""")
        val w = l.client.method_22683().method_4486()
        // Renders a frame and looks for a fill in the active crosshair colour whose x lies within
        // 12 of the screen's centre.
        val crosshair = { l.frame(); l.frame.ops.any { it.kind == "fill" && it.color == CrosshairStore.active().argb() && it.x in w / 2 - 12..w / 2 + 12 } }
        assertTrue(crosshair())
        // As ItemInHandWeaponMixin calls it for the held weapon, once per frame.
        repeat(3) { WeaponRenderer.render(class_4587(), class_11659.into(class_4597.class_4598()), 0); Thread.sleep(100) }
        assertFalse(crosshair())
    }

    @Test
    fun `a shot kicks the view up by the recoil envelope and it settles back`() {
        val l = TestHost.session(gun)
        val me = l.client.field_1724!!
        l.server("""{"t":"weapon","key":"block17","rv":2,"rh":0,"fx":"fire"}""")
        // rv 2 kicks the view up by about 2, which is negative pitch here, so a value between -2.4
        // and -1.6 is accepted.
        assertTrue(me.method_36455() in -2.4f..-1.6f, "pitch ${me.method_36455()}")
        Thread.sleep(400)
        l.tick(1)
        // After 400 ms and one tick the recoil has fully returned to zero.
        assertEquals(0f, me.method_36455(), 1e-4f)
    }

    @Test
    fun `the weapon in hand is the main-hand item whose model is mrp colon the weapon key`() {
        val l = TestHost.session(gun)
        val me = l.client.field_1724!!
        fun hold(ns: String, path: String): Boolean {
            // Each call replaces the main-hand item, so every check below stands alone.
            me.method_6122(class_1268.field_5808, class_1799(class_1802.field_8407).apply {
                method_57379(class_9334.field_54199, class_2960.method_60655(ns, path))
            })
            return WeaponClient.matchesHeld(me.method_6047())
        }
        assertTrue(hold("mrp", "block17"))
        assertFalse(hold("mrp", "blaze_rifle"))
        assertFalse(hold("minecraft", "block17"))
        // An item without the model component never matches.
        assertFalse(WeaponClient.matchesHeld(class_1799(class_1802.field_8407)))
        l.server("""{"t":"weapon","key":""}""")
        // Once the weapon is removed, even the matching model no longer counts.
        assertFalse(hold("mrp", "block17"))
    }

    @Test
    fun `a wrongly typed ammo count is reported to the server and leaves the ammo as it was`() {
        val l = TestHost.session(gun)
        l.server("""{"t":"weapon","key":"block17","mag":{}}""")
        // An object given for mag fails inside message handling; the client reports it and keeps
        // mag at 12 rather than changing it.
        assertEquals("net.handle", TestHost.sent("clienterror").single()["where"].asString)
        assertEquals(12, WeaponClient.mag)
        assertTrue("12" in l.texts(true))
    }
}
