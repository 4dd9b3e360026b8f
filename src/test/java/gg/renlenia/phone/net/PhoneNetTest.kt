/*
 * Feeds malformed server messages and oversized payloads through the phone's network code. It then
 * checks that PhoneData and the recorded outgoing messages behave as the tests expect.
 */
package gg.renlenia.phone.net

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.TestHost.sent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Server messages through the registered receiver, as the launcher delivers them, and what readers then show. */
class PhoneNetTest {

    @Test
    fun `an unknown kind, a wrongly typed key or a broken image change nothing`() {
        val l = TestHost.session("""{"t":"state","balance":1200,"rpName":"Max"}""")
        // Kept so the check can show that the broken image leaves it unchanged.
        val minX = PhoneData.cityMapMinX
        l.server("""{"t":"no.such.kind","balance":5}""")
        // Each of these messages is dropped whole, so the wrong types neither change the balance
        // nor the name.
        l.server("""{"t":"state","balance":"viel","rpName":{"x":1}}""")
        l.server("""{"t":"map.image","img":"not base64!","minX":12345}""")
        l.server("""not json""")
        assertEquals(1200L, PhoneData.balance)
        assertEquals("Max", PhoneData.rpName)
        assertEquals(minX, PhoneData.cityMapMinX)
    }

    @Test
    fun `send drops a payload over 32000 bytes and sends one at the limit`() {
        TestHost.session()
        // The wrapper {"t":"big","p":""} is 18 characters, so n − 18 x's give exactly n bytes.
        val pad = { n: Int -> """{"t":"big","p":"${"x".repeat(n - 18)}"}""" }
        PhoneNet.send(pad(32001))
        assertTrue(sent("big").isEmpty())
        PhoneNet.send(pad(32000))
        assertEquals(1, sent("big").size)
    }
}
