/*
 * Tests the phone screen with its calls, messages, payments, radio and walking pin. Server
 * messages go into a TestHost session, and each test checks the open screen, PhoneData and what
 * was sent. F1 toggles the phone with open and close messages, and call and call.open messages
 * drive the call view and the call camera. Deep links such as an SMS notice or an interaction-menu
 * choice decide which app the phone opens on.
 */
package gg.renlenia.phone.phone

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.TestHost.clickText
import gg.renlenia.phone.TestHost.sent
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.ui.CameraScreen
import gg.renlenia.phone.ui.PhoneScreen
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PhoneScreenTest {
    /**
     * The line break is removed so the message is a single line.
     */
    private val apps = """{"t":"state","balance":1200,"layoutApps":[
        {"id":"sms","label":"Nachrichten"},{"id":"bank","label":"Bank"},{"id":"taxi","label":"Taxi"}]}""".replace("\n", "")
    /**
     * A name-based UUID gives the same id on each run. video true makes accepting switch to the
     * call camera.
     */
    private fun videoCall(state: String) =
        """{"t":"call.open","state":"$state","other":"Vera","uuid":"${UUID.nameUUIDFromBytes("other".toByteArray())}","video":true}"""

    @Test
    fun `F1 opens the home with the server's apps, an app asks for its data and shows it, F1 puts it away`() {
        val l = TestHost.session(apps)
        l.press("F1")
        assertTrue(l.client.field_1755 is PhoneScreen)
        // Opening sends open once.
        assertEquals(1, sent("open").size)
        val home = l.texts(false)
        // Taxi is in the server's layout, yet the test expects it absent from the home.
        assertTrue(home.any { it.startsWith("Bank") } && home.none { it.startsWith("Taxi") }, "only the apps the phone has: $home")
        clickText("Bank")
        // Tapping an app sends a req with its id, and the reply then fills the app.
        assertEquals("bank", sent("req").single()["app"].asString)
        l.server("""{"t":"req","app":"bank","balance":1500,"bankHistory":[{"label":"Miete","amount":-300},{"label":"Lohn","amount":900}]}""")
        val bank = l.texts(false)
        // 1500 is shown with a dot as the thousands separator.
        assertTrue("$ 1.500" in bank && "Miete" in bank && "Lohn" in bank, "$bank")
        l.press("F1")
        assertNull(l.client.field_1755)
        // Putting the phone away sends close once.
        assertEquals(1, sent("close").size)
    }

    @Test
    fun `a ringing call opens the phone, is accepted and ended with K`() {
        val l = TestHost.session()
        // An incoming ring opens the phone without any key press.
        l.server("""{"t":"call","state":"ring","other":"Anna","uuid":"00000000-0000-0000-0000-0000000000aa"}""")
        assertTrue(l.client.field_1755 is PhoneScreen, "the phone opens on an incoming call")
        assertTrue("Anna" in l.texts(false))
        clickText("Annehmen")
        assertEquals(1, sent("call.accept").size)
        // Accepting switches the local call state at once, before any server reply.
        assertEquals("active", PhoneData.callState)
        // K ends the active call and resets the state to none.
        l.press("K")
        assertEquals(1, sent("call.end").size)
        assertEquals("none", PhoneData.callState)
    }

    @Test
    fun `a ringing video call from call open is accepted and the call camera follows`() {
        val l = TestHost.session(videoCall("ring"))
        // Enter accepts the ringing call.
        l.press("ENTER")
        assertEquals(1, sent("call.accept").size)
        // as? yields null on any other screen, so the comparison is false instead of throwing.
        assertTrue((l.client.field_1755 as? CameraScreen)?.callMode == true)
    }

    @Test
    fun `hanging up in the call camera ends the call once and no call view comes back`() {
        val l = TestHost.session(videoCall("active"))
        clickText("Auflegen")
        // A tick passes before the server confirms the end, so a late state none must not bring
        // the call view back.
        l.tick(1)
        l.server("""{"t":"call","state":"none"}""")
        assertNull(l.client.field_1755)
        assertEquals(1, sent("call.end").size)
    }

    @Test
    fun `the call camera draws the other player before any frame of theirs`() {
        val l = TestHost.session(videoCall("active"))
        // The other player is drawn as an entity named Nachbar; the texts are printed on failure.
        assertTrue(l.frame.ops.any { it.kind == "entity" && it.text == "Nachbar" }, "${l.texts(false)}")
    }

    @Test
    fun `the SMS notice's deep link opens that thread, a message is sent, an empty one is not`() {
        val l = TestHost.session()
        // The notice stores its peer, and the next F1 opens that thread.
        l.server("""{"t":"sms.notify","peer":"00000000-0000-0000-0000-0000000000bb","name":"Ben","preview":"Hi"}""")
        l.press("F1")
        assertEquals("00000000-0000-0000-0000-0000000000bb", sent("sms.open").single()["peer"].asString)
        l.server("""{"t":"sms.open","peer":"00000000-0000-0000-0000-0000000000bb","conversation":[{"me":false,"text":"Hi"}]}""")
        assertTrue("Hi" in l.texts(false))
        clickText("Nachricht")
        // Enter on the empty field sends nothing.
        l.press("ENTER")
        assertTrue(sent("sms.send").isEmpty(), "an empty message is not sent")
        l.type("Hallo Ben")
        l.press("ENTER")
        val msg = sent("sms.send").single()
        assertEquals("00000000-0000-0000-0000-0000000000bb", msg["to"].asString)
        assertEquals("Hallo Ben", msg["text"].asString)
    }

    @Test
    fun `paying a player chosen in the interaction menu sends the amount, an empty or wrong amount is refused`() {
        val l = TestHost.session(apps)
        // Any player in the world other than the own one serves as the payee.
        val other = l.client.field_1687!!.method_18456().first { it !== l.client.field_1724 }.method_5667().toString()
        // The look message names the target, G opens the interaction menu, and 1 picks its only
        // action, Bezahlen.
        l.server("""{"t":"look","uuid":"$other","name":"Nachbar"}""")
        l.press("G")
        l.server("""{"t":"interact.open","uuid":"$other","name":"Nachbar","tabs":[{"id":"civ","label":"Zivilist","actions":[{"id":"pay","label":"Bezahlen"}]}]}""")
        l.press("1")
        assertTrue(l.client.field_1755 is PhoneScreen)
        assertTrue("An: Nachbar" in l.texts(false))
        clickText("Betrag")
        // Both the empty amount and abc are refused.
        l.press("ENTER")
        l.type("abc")
        l.press("ENTER")
        assertTrue(sent("bank.pay").isEmpty())
        // Three backspaces clear abc.
        repeat(3) { l.press("BACKSPACE") }
        l.type("250")
        l.press("ENTER")
        val pay = sent("bank.pay").single()
        assertEquals(other, pay["uuid"].asString)
        assertEquals(250, pay["amount"].asInt)
    }

    @Test
    fun `the radio app offers the faction channel when the state says the player has one`() {
        val l = TestHost.session("""{"t":"state","faction":"LSPD","funkHasFaction":true,"layoutApps":[{"id":"funk","label":"Funk"}]}""")
        l.press("F1")
        clickText("Funk")
        clickText("Fraktionsfunk")
        // The faction channel is joined with ch fraktion.
        assertEquals("fraktion", sent("funk.join").single()["ch"].asString)
        // F1 closes the phone again.
        l.press("F1")
    }

    @Test
    fun `Alt pins the phone while walking and the HUD draws it, F1 puts it away`() {
        val l = TestHost.session(apps)
        l.press("F1")
        // Alt closes the screen but keeps the phone pinned, without sending close.
        l.press("LEFT_ALT")
        assertNull(l.client.field_1755)
        assertTrue(PhoneScreen.walkPinned)
        assertTrue(l.texts(true).any { it.startsWith("Bank") }, "the pinned phone on the HUD")
        assertTrue(sent("close").isEmpty())
        l.press("F1")
        // F1 unpins and drops the pinned instance, sending close once.
        assertTrue(!PhoneScreen.walkPinned && PhoneScreen.pinnedInstance == null)
        assertEquals(1, sent("close").size)
    }
}
