/*
 * Checks that a disconnect clears every PhoneData field the state message set, down to balance,
 * rpName, agency, staff and radio channel, and that after rejoining without a new hello F6 opens
 * no screen.
 */
package gg.renlenia.phone.core

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.net.PhoneData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SessionTest {
    @Test
    fun `disconnecting resets the session, so the next join starts without the old server's state`() {
        val l = TestHost.session("""{"t":"state","balance":900,"tabPolice":true,"staff":true,"funkCh":"12","rpName":"Max"}""")
        l.command("disconnect")
        assertFalse(PhoneData.enabled || PhoneData.connected)
        assertNull(PhoneData.balance)
        assertEquals("", PhoneData.rpName)
        assertFalse(PhoneData.hasAgency() || PhoneData.staff)
        assertEquals("off", PhoneData.funkCh)
        // join sends hello, but no server reply follows, so the session stays unconfirmed.
        l.join()
        l.press("F6")
        assertNull(l.client.field_1755, "no tablet before the server says so")
    }
}
