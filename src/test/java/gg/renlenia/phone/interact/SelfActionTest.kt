/*
 * Tests self actions. Holding F opens RadialScreen, and releasing F over a slice sends a
 * selfaction message with that slice's id. The dance slice opens a second wheel whose items are
 * clicked. X and B send handsup and point directly, and B is ignored while a screen is open.
 */
package gg.renlenia.phone.interact

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.RadialScreen
import host.Launcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Self actions: the radial menu (hold F), hands up (X), point (B). */
class SelfActionTest {

    /** Moves the mouse onto the wheel slot of action [id] (its icon). */
    private fun Launcher.hover(id: String) {
        // Slots are found by their emote texture path; drag moves the mouse to the icon's centre
        // without clicking.
        val op = frame.ops.first { it.kind == "texture" && it.text.endsWith("/emote/$id.png") }
        command("drag ${(op.x + op.x2) / 2} ${(op.y + op.y2) / 2}")
    }

    private fun selfActions() = TestHost.sent("selfaction").map { it["id"].asString }

    @Test
    fun `holding F opens the wheel and releasing it over a slice sends that self action`() {
        val l = TestHost.session()
        l.keyDown("F"); l.tick(1)
        assertTrue(l.client.field_1755 is RadialScreen)
        l.hover("handsup")
        l.keyUp("F"); l.tick(1)
        assertEquals(listOf("handsup"), selfActions())
        assertNull(l.client.field_1755)
    }

    @Test
    fun `the dance slice opens the dance wheel, the centre stops the emote and outside the wheel sends nothing`() {
        val l = TestHost.session()
        l.keyDown("F"); l.tick(1)
        // Releasing over dance sends nothing and shows the dance wheel instead.
        l.hover("dance")
        l.keyUp("F"); l.tick(1)
        assertTrue(l.client.field_1755 is RadialScreen)
        assertTrue("Roboter" in l.texts(false))
        assertEquals(emptyList<String>(), selfActions())
        val robot = l.frame.ops.first { it.kind == "texture" && it.text.endsWith("/dance_robot.png") }
        l.click((robot.x + robot.x2) / 2.0, (robot.y + robot.y2) / 2.0, 0)
        assertNull(l.client.field_1755)
        l.keyDown("F"); l.tick(1)
        // Releasing at the screen centre sends stopemote.
        l.command("drag ${l.client.field_1755!!.field_22789 / 2} ${l.client.field_1755!!.field_22790 / 2}")
        l.keyUp("F"); l.tick(1)
        l.keyDown("F"); l.tick(1)
        // 2,2 lies outside the wheel, so this release sends nothing.
        l.command("drag 2 2")
        l.keyUp("F"); l.tick(1)
        assertEquals(listOf("dance_robot", "stopemote"), selfActions())
        assertNull(l.client.field_1755)
    }

    @Test
    fun `X raises the hands and B points, but B does nothing over a screen`() {
        val l = TestHost.session()
        l.press("X")
        l.press("B")
        // The ID card is open now, so the second B sends nothing.
        l.server("""{"t":"ausweis.open","name":"Max"}""")
        l.press("B")
        assertEquals(listOf("handsup", "point"), selfActions())
    }
}
