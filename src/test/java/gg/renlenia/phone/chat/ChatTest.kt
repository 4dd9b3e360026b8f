/*
 * Drives ChatScreen2 through the shared launcher: opening it with the chat or the command key,
 * sending typed lines as plain chat or as commands, and the SMS tabs filled by state and sms.open
 * messages. Each test starts from TestHost.session, so hello is confirmed and the sent list is
 * empty. tap acts on the last drawn frame, and openChat draws one tick after opening.
 */
package gg.renlenia.phone.chat

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.ChatScreen2
import gg.renlenia.phone.ui.ChatStore
import host.Launcher
import net.minecraft.class_2561
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatTest {
    /**
     * Takes the last text op equal to [text] in the frame and clicks 2 px inside its top-left
     * corner with [button].
     */
    private fun Launcher.tap(text: String, button: Int = 0) =
        frame.ops.last { it.kind() == "text" && it.text() == text }.let { click(it.x() + 2.0, it.y() + 2.0, button) }

    /** Opens the chat as OpenChatMixin does on the chat key (false) or the command key (true). */
    private fun Launcher.openChat(command: Boolean) { ChatScreen2.openWith(command); tick(1) }

    @Test
    fun `the chat key opens ChatScreen2, and a typed line goes out as chat, with the command key as a command`() {
        val l = TestHost.session()
        l.openChat(false)
        assertInstanceOf(ChatScreen2::class.java, l.client.field_1755)
        assertEquals("sms", TestHost.sent("req").single()["app"].asString)
        l.type("Hallo Welt")
        l.press("ENTER")
        assertNull(l.client.field_1755)
        l.openChat(true)
        l.type("me winkt")
        l.press("ENTER")
        l.openChat(false)
        l.press("ENTER")                                 // an empty line only closes
        assertNull(l.client.field_1755)
        // Lines not starting with a brace are the game's chat and command lines; the empty line
        // added nothing.
        assertEquals(listOf("chat Hallo Welt", "command me winkt"), l.sent.filter { !it.startsWith("{") })
    }

    @Test
    fun `captured lines and unread SMS show on the HUD, and the SMS tabs open, send to and hide conversations`() {
        // Eva has 2 unread, so the HUD summary reads "2 neue Nachrichten · Eva"; Olaf has no
        // unread field.
        val l = TestHost.session("""{"t":"state","threads":[{"who":"Eva","uuid":"u2","unread":2},{"who":"Olaf","uuid":"u3"}]}""")
        ChatStore.add(class_2561.method_43470("Willkommen in der Stadt"))    // what ChatComponentMixin's capture calls
        l.tick(1)
        assertTrue(l.texts(true).containsAll(listOf("Willkommen in der Stadt", "2 neue Nachrichten · Eva")))
        // Counts sound-log entries containing msg_receive; raising Eva's unread from 2 to 3 must
        // add exactly one.
        val beeps = { l.client.method_1483().log.count { "msg_receive" in it } }
        val before = beeps()
        l.server("""{"t":"state","threads":[{"who":"Eva","uuid":"u2","unread":3},{"who":"Olaf","uuid":"u3"}]}""")
        assertEquals(before + 1, beeps())
        l.openChat(false)
        assertTrue(l.texts(false).containsAll(listOf("Willkommen in der Stadt", "Chat", "Eva", "Olaf")))
        l.tap("Olaf")
        l.server("""{"t":"sms.open","peer":"u3","conversation":[{"me":false,"text":"Hi"},{"me":true,"text":"Na?"}]}""")
        assertTrue(l.texts(false).containsAll(listOf("Hi", "Na?")) && "Willkommen in der Stadt" !in l.texts(false))
        l.type("Bis gleich")
        l.press("ENTER")
        assertEquals("""{"t":"sms.send","to":"u3","text":"Bis gleich"}""", TestHost.sent("sms.send").single().toString())
        assertEquals(listOf("u3", "u3"), TestHost.sent("sms.open").map { it["peer"].asString })   // on the tab, then to reload
        l.tap("Olaf", 2)                                 // middle click: hidden, back to the Chat page
        assertTrue("Olaf" !in l.texts(false) && "Willkommen in der Stadt" in l.texts(false))
        // A new unread count for Olaf brings his hidden tab back.
        l.server("""{"t":"state","threads":[{"who":"Eva","uuid":"u2"},{"who":"Olaf","uuid":"u3","unread":1}]}""")
        assertTrue("Olaf" in l.texts(false))
        // UP brings the line sent earlier, Bis gleich, back into view.
        l.press("UP")
        assertTrue("Bis gleich" in l.texts(false))
        l.press("ESCAPE")
    }
}
