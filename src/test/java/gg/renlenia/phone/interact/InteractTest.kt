/*
 * Exercises the G interaction flow against the other player in the world. It covers look messages
 * sent as the aim changes, the menu opened by interact.open and answered by interact.do, and
 * number-key slots. It also covers handshake requests and the ID card screen. l.server plays the
 * server, so each reply is fed after the key press that asks for it.
 */
package gg.renlenia.phone.interact

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.AusweisCardScreen
import gg.renlenia.phone.ui.HandshakeRequestScreen
import gg.renlenia.phone.ui.InteractMenuScreen
import gg.renlenia.phone.ui.PhoneScreen
import host.Launcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Interaction (G): look target, interaction menu, handshake request, ID card. */
class InteractTest {

    /**
     * Clicks the centre of the first text op equal to [text]; unlike TestHost.clickText it needs
     * an exact match.
     */
    private fun Launcher.clickText(text: String) {
        val op = frame.ops.first { it.kind == "text" && it.text == text }
        click((op.x + op.x2) / 2.0, (op.y + op.y2) / 2.0, 0)
    }

    /**
     * UUID of the first player in the world list that is not the local player.
     */
    private fun Launcher.other() = client.field_1687!!.method_18456().first { it !== client.field_1724 }.method_5667().toString()

    private fun look(uuid: String) = """{"t":"look","uuid":"$uuid","name":"Nachbar","wanted":2}"""

    private fun menu(uuid: String, tabs: String) = """{"t":"interact.open","uuid":"$uuid","name":"Nachbar","tabs":[$tabs]}"""

    @Test
    fun `the player in front is the look target, G opens the menu on it and a picked action goes out`() {
        val l = TestHost.session()
        val other = l.other()
        // 15 ticks with the other player in front are enough for look to be sent again.
        l.tick(15)
        assertTrue(TestHost.sent("look").any { it["uuid"]?.asString == other }, "look is resent while the target stays")
        l.server(look(other))
        assertTrue("[G] Interagieren" in l.texts(true))
        l.press("G")
        assertEquals(other, TestHost.sent("interact.open").single()["uuid"].asString)
        assertTrue(l.client.field_1755 is InteractMenuScreen)
        l.server(menu(other, """{"id":"civil","label":"Bürger","actions":[{"id":"handshake","label":"Handschlag"},
            {"id":"trade","label":"Handeln"}]},{"id":"police","label":"Polizei","actions":[{"id":"cuff","label":"Fesseln"}]}"""))
        // The civil tab's label Bürger shows as Zivilist.
        assertTrue(l.texts(false).containsAll(listOf("Zivilist", "Polizei", "Handschlag", "Handeln")))
        // E is pressed before clicking Fesseln, which sits on the Polizei tab.
        l.press("E")
        l.clickText("Fesseln")
        val done = TestHost.sent("interact.do").single()
        assertEquals(other, done["uuid"].asString)
        assertEquals("cuff", done["action"].asString)
        assertNull(l.client.field_1755)
    }

    @Test
    fun `turning away clears the look target so G opens nothing, and an unanswered menu closes itself`() {
        val l = TestHost.session()
        val other = l.other()
        l.server(look(other))
        // method_36456(180f) turns the player away; the next look then carries no uuid, which
        // clears the target.
        l.client.field_1724!!.method_36456(180f)
        l.tick(1)
        assertFalse(TestHost.sent("look").last().has("uuid"))
        l.press("G")
        assertTrue(TestHost.sent("interact.open").isEmpty())
        assertNull(l.client.field_1755)
        l.client.field_1724!!.method_36456(0f)
        l.tick(1)
        assertEquals(other, TestHost.sent("look").last()["uuid"].asString)
        l.server(look(other))
        l.press("G")
        assertTrue(l.client.field_1755 is InteractMenuScreen)
        // Sleeps 850 ms with no menu reply; the next tick must close the waiting
        // InteractMenuScreen.
        Thread.sleep(850)
        l.tick(1)
        assertNull(l.client.field_1755)
    }

    @Test
    fun `number keys pick by slot, a key without a slot does nothing, and pay opens the phone instead of sending`() {
        val l = TestHost.session()
        val other = l.other()
        val tabs = """{"id":"civil","label":"","actions":[{"id":"trade","label":"Handeln"},{"id":"pay","label":"Bezahlen"}]}"""
        l.server(look(other))
        l.press("G")
        l.server(menu(other, tabs))
        // 9 has no slot among the two actions, so the menu stays open.
        l.press("9")
        assertTrue(l.client.field_1755 is InteractMenuScreen)
        l.press("1")
        assertEquals("trade", TestHost.sent("interact.do").single()["action"].asString)
        l.press("G")
        l.server(menu(other, tabs))
        // Slot 2 is pay. It sends no interact.do but opens PhoneScreen with an open request, and
        // the phone has already taken deepLinkPayUuid.
        l.press("2")
        assertEquals(1, TestHost.sent("interact.do").size)
        assertTrue(l.client.field_1755 is PhoneScreen)
        assertTrue(TestHost.sent("open").isNotEmpty())
        assertNull(PhoneScreen.deepLinkPayUuid, "the phone took the payee")
        l.press("F1")
    }

    @Test
    fun `a handshake request pops up, and accept, Escape and mute answer it`() {
        val l = TestHost.session("""{"t":"handshake","from":"u1","name":"Nachbar"}""")
        assertTrue(l.client.field_1755 is HandshakeRequestScreen)
        assertTrue("Nachbar" in l.texts(false))
        // Accepting sends handshake.accept with u1; the tick checks the answered request does not
        // reopen.
        l.clickText("Annehmen")
        assertEquals("u1", TestHost.sent("handshake.accept").single()["from"].asString)
        l.tick(1)
        assertNull(l.client.field_1755, "an answered request does not come back")
        // A request without a name shows Jemand.
        l.server("""{"t":"handshake","from":"u2"}""")
        assertTrue("Jemand" in l.texts(false))
        // Escape declines u2, and muting declines u3, giving the two handshake.decline entries.
        l.press("ESCAPE")
        l.server("""{"t":"handshake","from":"u3","name":"Nachbar"}""")
        l.clickText("🔕 30 Min stumm schalten")
        assertEquals(1, TestHost.sent("settings.requests.mute30").size)
        assertEquals(listOf("u2", "u3"), TestHost.sent("handshake.decline").map { it["from"].asString })
        // A request without from opens no screen.
        l.server("""{"t":"handshake","name":"Ohne Absender"}""")
        assertNull(l.client.field_1755)
    }

    @Test
    fun `ausweis_open shows the ID card until a click, and a card without a name is not shown`() {
        val l = TestHost.session()
        l.server("""{"t":"ausweis.open","name":"Max Muster","nr":4711,"birth":"01.02.1990","gender":"männlich",
            "status":"ledig","issued":"03.04.2024","uuid":"${l.other()}"}""")
        assertTrue(l.client.field_1755 is AusweisCardScreen)
        assertTrue(l.texts(false).containsAll(listOf("Max Muster", "Ausweis-Nr. #4711", "01.02.1990", "männlich", "ledig", "03.04.2024")))
        // A click at 5,5 closes the card.
        l.click(5.0, 5.0, 0)
        assertNull(l.client.field_1755)
        l.server("""{"t":"ausweis.open","nr":1}""")
        assertNull(l.client.field_1755)
    }
}
