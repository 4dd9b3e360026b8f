/*
 * Checks the loading overlay in two ways, and both rely on the covers helper to prove a full-size
 * opaque backdrop and not just the text. Through the launcher, the test disconnects, joins, feeds
 * a hello message and reads the HUD text and the last frame's draw ops. Directly, it renders the
 * splash version into a fresh 640×360 class_332 and inspects that target's ops.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.TestHost
import net.minecraft.class_332
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The loading overlay: on the HUD from joining until the hello reply, and over the game's splash. */
class LoadingOverlayTest {
    private val text = "Verbinde mit der Stadt …"

    /** A fill over the whole [g] in an opaque colour. */
    private fun covers(g: class_332) = g.ops.any {
        // A fill counts only if it runs from the origin to the target's own width and height and
        // the top byte of its colour is 0xFF, so a smaller or translucent panel does not match.
        it.kind == "fill" && it.x == 0 && it.y == 0 && it.x2 == g.method_51421() && it.y2 == g.method_51443() && it.color ushr 24 == 0xFF
    }

    @Test
    fun `the HUD shows the overlay from joining until the server's hello, then hides it`() {
        val l = TestHost.launcher
        // Disconnecting first means the join starts without a session, whatever state an earlier
        // test left on the launcher.
        l.command("disconnect")
        l.join()
        assertTrue(text in l.texts(true))
        assertTrue(covers(l.frame))
        l.tick(20)
        assertTrue(text in l.texts(true), "still there while the hello is unanswered")
        l.server("""{"t":"hello","enabled":true}""")
        assertFalse(text in l.texts(true))
        l.command("disconnect")
        l.join()
        assertTrue(text in l.texts(true), "a new join shows it again")
    }

    @Test
    fun `over the game's splash it draws its own screen`() {
        val g = class_332(TestHost.launcher.client, 640, 360)
        LoadingOverlay.renderOverMojang(g)
        assertTrue(covers(g))
        assertEquals(listOf("Lädt …"), g.ops.filter { it.kind == "text" }.map { it.text })
    }
}
