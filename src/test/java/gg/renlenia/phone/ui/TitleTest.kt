/*
 * Drives the replacement title screen and the account-link connect screen through TestHost's
 * launcher. Each step clicks a drawn text, presses a key or injects a server JSON message. It then
 * checks which screen field_1755 holds, what the client sent, or which host the opened class_412
 * screen targets. Leaving the world with disconnect is the common way back to MrpTitleScreen, so
 * the steps run as title, action, check. The link case depends on a partial link.check message
 * changing only the flags it carries with the right JSON type.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.TestHost
import host.Launcher
import net.minecraft.class_156
import net.minecraft.class_412
import net.minecraft.class_426
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The title screen that replaces the game's, and the account-link gate. */
class TitleTest {
    private val l = TestHost.launcher

    private fun Launcher.clickText(text: String) {
        // Clicks the centre of the first text op with exactly this string in the last frame; first
        // throws NoSuchElementException if no such text was drawn.
        val op = frame.ops.first { it.kind == "text" && it.text == text }
        click((op.x + op.x2) / 2.0, (op.y + op.y2) / 2.0, 0)
    }

    /** Leaves the world: the game opens its own title screen. */
    private fun title() {
        l.command("disconnect")
        assertTrue(l.client.field_1755 is MrpTitleScreen)
    }

    /**
     * The cast throws ClassCastException if the click did not open a class_412 screen.
     */
    private fun host() = (l.client.field_1755 as class_412).address.host()

    @Test
    fun `the game's title screen is replaced after the first start, and its buttons connect, open options and language, and quit`() {
        title()
        l.press("ESCAPE")
        assertTrue(l.client.field_1755 is MrpTitleScreen, "escape does not leave the title screen")
        l.clickText("RIDGELINE BETRETEN")
        assertEquals(MrpTitleScreen.PROD, host())
        title()
        l.clickText("Optionen")
        assertTrue(l.client.field_1755 is SettingsScreen)
        title()
        l.clickText("Sprache")
        assertTrue(l.client.field_1755 is class_426)
        title()
        // Shift is held only around this one click, so the other clicks on the language button
        // stay plain.
        l.keyDown("LEFT_SHIFT")
        l.clickText("Sprache")
        l.keyUp("LEFT_SHIFT")
        assertEquals(MrpTitleScreen.DEV, host(), "shift-click on the language connects to the dev server")
        title()
        l.clickText("Beenden")
        assertFalse(l.client.running)
        // The quit button cleared running, so it is set back for the later tests that use the same
        // client.
        l.client.running = true
    }

    @Test
    fun `while the account link is missing the connect screen polls, opens the link, shows each linked account and closes once linked`() {
        l.command("disconnect")
        l.join()
        // Cleared before the hello, so the link.check assertion counts only requests made after a
        // link is reported as needed.
        l.sent.clear()
        l.server("""{"t":"hello","enabled":true,"linkNeeded":true,"linkDiscord":false,"linkMs":false,"linkUrl":"https://link.example/k1"}""")
        assertTrue(l.client.field_1755 is ConnectScreen)
        assertTrue(TestHost.sent("link.check").isNotEmpty())
        assertTrue(l.texts(false).containsAll(listOf("Discord verbinden", "Microsoft verbinden", "link.example/k1")))
        val opened = class_156.method_668().opened
        l.clickText("Microsoft verbinden")
        assertEquals("https://link.example/k1", opened.last())
        assertTrue(l.texts(false).any { it.startsWith("Warte auf Verknüpfung") })
        // A wrongly typed key leaves its flag as it was.
        l.server("""{"t":"link.check","linkNeeded":"nein","linkDiscord":true}""")
        assertTrue(l.client.field_1755 is ConnectScreen)
        val n = opened.size
        l.clickText("Discord   ✓ Verbunden")
        assertEquals(n, opened.size, "a linked account's button opens nothing")
        l.server("""{"t":"link.check","linkNeeded":false,"linkMs":true}""")
        // With linkNeeded false the connect screen closes and no screen is left open.
        assertNull(l.client.field_1755)
    }

    @Test
    fun `leaving from the connect screen asks the server, and leaves on its own when the server stays silent`() {
        l.command("disconnect")
        l.join()
        l.server("""{"t":"hello","enabled":true,"linkNeeded":true}""")
        l.sent.clear()
        l.clickText("← Server verlassen")
        assertEquals(1, TestHost.sent("net.leave").size)
        // The sleep outlasts the client's wait for an answer to net.leave, and one tick lets it
        // act, so field_1687 must then be null and the title screen must be open.
        Thread.sleep(2100)
        l.tick(1)
        assertNull(l.client.field_1687)
        assertTrue(l.client.field_1755 is MrpTitleScreen)
    }
}
