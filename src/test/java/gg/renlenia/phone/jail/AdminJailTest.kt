/*
 * Drives the admin-jail screen and HUD through a TestHost session: server JSON goes in through
 * server(), taps and key presses go through the Launcher, and the outgoing ajail messages are read
 * back through sent(). The list message supplies a penalty catalog and two players, one online and
 * one already jailed. Each test then checks which screen the client's field_1755 holds and what
 * the last frame drew.
 */
package gg.renlenia.phone.jail

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.AdminJailScreen
import gg.renlenia.phone.ui.PhoneScreen
import host.Launcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdminJailTest {
    /**
     * Catalog durations are milliseconds: 1800000 is 30 minutes and 900000 is 15. Eva's
     * jailedRemainMs 125000 is 125 s, which the first test expects drawn as 2:05. Max's ausweis 17
     * and mc name are expected together as "#17 · maxi".
     */
    private val list = """{"t":"ajail","catalog":[{"key":"rdm","label":"RDM","ms":1800000,"icon":"gun","uses":12},
        {"key":"vdm","label":"VDM","ms":900000,"icon":"flag","uses":3}],
        "players":[{"uuid":"u1","name":"Max Muster","mc":"maxi","ausweis":17,"online":true},{"uuid":"u2","name":"Eva Extra","jailedRemainMs":125000}]}"""

    /**
     * Clicks 2 px inside the last drawn text that starts with the given text. A player name or
     * button prefix is therefore enough, and when a text is drawn more than once the last one
     * wins.
     */
    private fun Launcher.tap(text: String) =
        frame.ops.last { it.kind() == "text" && it.text().startsWith(text) }.let { click(it.x() + 2.0, it.y() + 2.0, 0) }
    /**
     * Keeps only the ajail messages whose a field equals the action. It then strips t and a from
     * each, so the assertions compare just the payload. The keys are removed from the very objects
     * sent() returned.
     */
    private fun jail(a: String) = TestHost.sent("ajail").filter { it["a"].asString == a }.map { it.remove("t"); it.remove("a"); it.toString() }

    @Test
    fun `ajail open lists the players, and jailing the selected one sends offense, reason and duration`() {
        val l = TestHost.session()
        l.server("""{"t":"ajail.open"}""")
        assertInstanceOf(AdminJailScreen::class.java, l.client.field_1755)
        // Opening alone already requests the list, with an empty query.
        assertEquals(listOf("""{"q":""}"""), jail("open"))
        l.server(list)
        // 12× is the rdm catalog entry's uses count.
        assertTrue(l.texts(false).containsAll(listOf("2 Spieler", "#17 · maxi", "2:05", "12×")))
        l.tap("Max Muster"); l.tap("VDM"); l.tap("45m"); l.tap("Einsperren — 45m")
        // The 45m choice overrides VDM's catalog 15 minutes: 45 × 60000 = 2700000 ms. The reason
        // defaults to the catalog label.
        assertEquals(listOf("""{"uuid":"u1","key":"vdm","reason":"VDM","ms":2700000,"q":""}"""), jail("jail"))
    }

    @Test
    fun `search, a blank own reason, arming without a player and releasing follow the screen's rules`() {
        // Opens the screen and loads the list in one call, as the first test does in two steps.
        val l = TestHost.session("""{"t":"ajail.open"}""", list)
        l.tap("Ausweis, Name oder Account")
        l.type("max")
        l.press("ENTER")
        assertTrue("""{"q":"max"}""" in jail("search"))
        l.tap("Eigener Grund")
        l.type(" ")
        assertTrue("Grund wählen" in l.texts(false))   // a blank reason cannot be fired
        l.type("Cheats")
        l.tap("Spieler auswählen — 30m")
        // With no player selected the button arms the penalty instead of jailing. No uuid is sent,
        // the own reason turns the key into custom, and the 30m default gives 1800000 ms. The
        // screen then closes.
        assertEquals(listOf("""{"key":"custom","reason":"Cheats","ms":1800000}"""), jail("arm"))
        assertNull(l.client.field_1755)
        // Only ajail.open is sent again, so Eva's row can be tapped only because the earlier list
        // is still shown.
        l.server("""{"t":"ajail.open"}""")
        l.tap("Eva Extra")
        assertTrue("Sitzt bereits im Adminjail" in l.texts(false))
        l.tap("Vorzeitig entlassen")
        // Releasing sends just the uuid and the query.
        assertEquals(listOf("""{"uuid":"u2","q":""}"""), jail("unjail"))
    }

    /** The arrow's widest slice is its base and its narrowest its tip: the direction from base to tip. */
    private fun Launcher.arrow(): Pair<Int, Int> {
        // Collects the fill rectangles inside the banner's arrow area near x 320.
        val a = frame.ops.filter { it.kind() == "fill" && it.x() in 310..330 && it.y() in 74..88 }
        val base = a.maxBy { it.x2() - it.x() }; val tip = a.minBy { it.x2() - it.x() }
        // Summing x and x2 gives twice each slice's centre, so the returned x is twice the
        // horizontal base-to-tip offset. For example, a base spanning 316..324 and a tip spanning
        // 318..320 give 638 − 640 = −2, pointing left.
        return (tip.x() + tip.x2() - base.x() - base.x2()) to (tip.y() - base.y())
    }

    @Test
    fun `ajail hud draws the banner with the way to the circle, and in jail the phone key opens no phone`() {
        // 3725000 ms is 1 h 2 min 5 s, drawn as 1:02:05. With inCircle false the banner reads
        // "Zeit steht".
        val l = TestHost.session("""{"t":"ajail.hud","on":true,"remainMs":3725000,"totalMs":7200000,"reason":"RDM","by":"Admin",
            "inCircle":false,"hasCircle":true,"circleX":10.5,"circleZ":0.5,"nextMoveMs":30000}""")
        assertTrue(l.texts(true).containsAll(listOf("ADMINJAIL", "Zeit steht", "1:02:05", "von Admin", "10m")))
        assertTrue(l.arrow().first < 0)                  // facing +Z, +X lies to the left
        l.client.field_1724.method_36456(90f)            // facing -X: the circle is behind
        l.frame()
        // Behind means the tip lies below the base (positive y) with at most one unit of sideways
        // offset. The message prints the pair on failure.
        assertTrue(l.arrow().let { it.second > 0 && it.first in -1..1 }, "${l.arrow()}")
        l.client.field_1724.method_36456(0f)
        // While the HUD is on, F1 opens no phone.
        l.press("F1")
        assertNull(l.client.field_1755)
        l.server("""{"t":"ajail.hud","on":true,"remainMs":125000,"totalMs":600000,"inCircle":true,"nextMoveMs":30000}""")
        // Inside the circle the time runs, and nextMoveMs 30000 is drawn as 30s.
        assertTrue(l.texts(true).containsAll(listOf("Zeit läuft", "Kreis wandert in 30s weiter")))
        l.server("""{"t":"ajail.hud","on":false}""")
        l.press("F1")
        assertInstanceOf(PhoneScreen::class.java, l.client.field_1755)
        // Only the F1 after the HUD turned off sent open; the earlier press sent none.
        assertEquals(1, TestHost.sent("open").size)
    }
}
