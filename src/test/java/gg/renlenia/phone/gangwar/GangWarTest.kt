/*
 * Feeds gw.invite, gw, gw.kill and gw.zones messages to a fresh session and checks the texts,
 * PhoneData fields and outgoing messages they lead to. invite and match are reused across tests;
 * match sets every board field. A later gw message changes only the fields it carries. J, M and
 * Escape are pressed on the shared launcher, and hud() reads texts(true).
 */
package gg.renlenia.phone.gangwar

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.ui.EscapeScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Gang war: the invite card and J, the match board and kill feed, turf zones on the map, leaving from the menu. */
class GangWarTest {

    /**
     * secs 20 keeps this invite open; a copy with secs 0 is treated as expired.
     */
    private val invite = """{"t":"gw.invite","secs":20,"zone":"Hafen","mode":"Kaper","brief":"Flagge halten","a":"Vagos","aColor":"#E0C020",
        "d":"Ballas","dColor":"#8020C0","side":"attacker"}"""
    private val match = """{"t":"gw","active":true,"zone":"Hafen","modeLabel":"Kaper","phase":"prep","secs":45,"totalSecs":60,"target":3,
        "side":"attacker","aName":"Vagos","aColor":"#E0C020","aScore":1,"aAlive":4,"dName":"Ballas","dColor":"#8020C0","dScore":2,"dAlive":3,
        "flag":"defender","flagX":5,"flagZ":5}"""

    private fun hud() = TestHost.launcher.texts(true)

    @Test
    fun `an invite shows its card with the key, and J accepts it once`() {
        val l = TestHost.session(invite)
        assertTrue(hud().containsAll(listOf("⚔ GANG WAR — Hafen", "Vagos  gegen  Ballas", "Kaper: Flagge halten")))
        assertTrue(hud().any { it.startsWith("[J] Teilnehmen") })
        l.press("J")
        // The second J must send nothing, because the first accept already cleared the invite.
        l.press("J")
        assertEquals("""{"t":"gw.invite","accept":true}""", TestHost.sent("gw.invite").single().toString())
        assertFalse(PhoneData.gwInvite || hud().any { it.startsWith("⚔ GANG WAR") })
    }

    @Test
    fun `a withdrawn or expired invite is gone and J then sends nothing`() {
        val l = TestHost.session(invite, """{"t":"gw.invite","active":false}""")
        assertFalse(PhoneData.gwInvite)
        // Rewriting secs to 0 gives a fresh invite with no time left, which is dropped at once.
        l.server(invite.replace("\"secs\":20", "\"secs\":0"))
        assertFalse(PhoneData.gwInvite, "the card clears an invite with no time left")
        l.press("J")
        assertTrue(TestHost.sent("gw.invite").isEmpty())
    }

    @Test
    fun `the match board shows teams, scores, clock and flag, kills feed in, and active false clears it`() {
        val l = TestHost.session(match)
        // secs 45 in the prep phase reads ANPFIFF IN 0:45, and flag defender names the defending
        // side, Ballas.
        assertTrue(hud().containsAll(listOf("⛊ Vagos", "Ballas ⛊", "1", "2", "▮4", "3▮", "ANPFIFF IN 0:45  ·  KAPER  ·  ZIEL 3  ·  Hafen",
            "⚑ Ballas hat die Flagge!")))
        l.server("""{"t":"gw.kill","killer":"Max","killerColor":"#E0C020","victim":"Tom","distance":23,"weapon":"Pistole"}""")
        l.server("""{"t":"gw.kill","victim":"Ali"}""")
        // A kill without victim is dropped, so the feed holds Ali then Tom, newest first; Ali's
        // missing killer shows as —.
        l.server("""{"t":"gw.kill","killer":"Max"}""")
        assertEquals(listOf("Ali", "Tom"), PhoneData.gwKills.map { it.victim }, "newest first, one without victim dropped")
        assertTrue(hud().containsAll(listOf("Max", "Tom", "23 m  ·  Pistole", "—", "Ali")))
        // secs 125 reads 2:05 in the fight phase. The empty flag removes the flag line, while mode
        // and zone stay from the earlier message.
        l.server("""{"t":"gw","active":true,"phase":"fight","secs":125,"flag":""}""")
        assertTrue(hud().any { it.startsWith("2:05  ·  KAPER") } && hud().none { it.contains("Flagge") })
        l.server("""{"t":"gw","active":false}""")
        assertTrue(hud().none { it.contains("Vagos") || it == "Tom" } && PhoneData.gwKills.isEmpty())
    }

    @Test
    fun `turf zones are asked for once in 15 s, an ownerless zone reads herrenlos and a contested one says so`() {
        val l = TestHost.session()
        // 40 ticks bring no second zone request; the one on the session's first frame went out
        // before session() cleared the sent list.
        l.tick(40)
        assertTrue(TestHost.sent("gw.zones").isEmpty(), "asked on the first frame of the session, not again")
        l.server("""{"t":"gw.zones","zones":[{"id":"z1","name":"Markt","pts":[-20,-20,20,-20,20,20,-20,20],"cx":0,"cz":0,"owner":"",
            "income":50,"contested":true},{"id":"z2","name":"Hafen","pts":[30,30,60,30,60,60],"cx":50,"cz":40,"owner":"Vagos"},{"name":"kaputt"}]}""")
        l.press("M")
        assertTrue(l.texts(false).containsAll(listOf("Markt", "herrenlos", "Hafen", "Vagos")))
        // Points 5 px up-left of the screen centre, where the assertions below expect Markt's
        // detail card to open.
        l.command("up ${l.client.field_1755!!.field_22789 / 2 - 5} ${l.client.field_1755!!.field_22790 / 2 - 5}")
        assertTrue(l.texts(false).containsAll(listOf("⚑ Markt", "Herrenlos — noch keine Fraktion", "50 $ / Tag in die Fraktionskasse",
            "⚔ HIER LÄUFT GERADE EIN KAMPF")))
        l.press("M")
    }

    @Test
    fun `the escape menu offers leaving only during a match, and leaving sends gw leave`() {
        val l = TestHost.session()
        // Without a match there is no leave entry; the second Escape closes the menu before the
        // match arrives.
        l.press("ESCAPE")
        assertFalse("Gang War verlassen" in l.texts(false))
        l.press("ESCAPE")
        l.server(match)
        l.press("ESCAPE")
        assertTrue(l.client.field_1755 is EscapeScreen)
        TestHost.clickText("Gang War verlassen")
        assertEquals(1, TestHost.sent("gw.leave").size)
        assertNull(l.client.field_1755)
    }
}
