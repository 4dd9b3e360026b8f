/*
 * Checks startup and the hello handshake. The toggle key is registered. After a fresh join, hello
 * goes out once and is resent while unconfirmed. It stops once a hello reply with enabled true
 * arrives.
 */
package gg.renlenia.phone

import gg.renlenia.phone.net.PhoneData
import net.minecraft.class_304
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LauncherTest {

    @Test
    fun `the entry point from fabric mod json registers the keys, and hello is retried until the server confirms`() {
        val l = TestHost.launcher
        assertTrue(class_304.all().any { it.method_1431() == "key.mrp_phone.toggle" })
        l.command("disconnect")
        // Clearing after the disconnect makes the hello counts below start from this join alone.
        l.sent.clear()
        l.join()
        assertEquals(1, TestHost.sent("hello").size)
        l.tick(40)
        assertTrue(TestHost.sent("hello").size >= 2, "hello is sent again while unconfirmed")
        l.server("""{"t":"hello","enabled":true}""")
        assertTrue(PhoneData.connected && PhoneData.enabled)
        val before = TestHost.sent("hello").size
        l.tick(60)
        assertEquals(before, TestHost.sent("hello").size)
    }
}
