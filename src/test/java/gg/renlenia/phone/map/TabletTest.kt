/*
 * Checks the agencies' tablet on F6. The state flags tabPolice, tabMedic and tabFire decide
 * whether F6 opens nothing, one agency directly or a chooser. Replies to tablet.open, tablet.list
 * and tablet.detail then fill the screen, while the outgoing requests are read back through
 * TestHost.sent. clickText picks rows by their drawn text.
 */
package gg.renlenia.phone.map

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.TabletScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The agencies' tablet (F6): chooser, lists and detail from the tablet.* server messages. */
class TabletTest {

    /**
     * Erika's row has no badge. The second test empties its id to get a row that cannot be opened.
     */
    private val rows = """{"t":"tablet.list","app":"police","rows":[{"title":"Max Muster","sub":"Raub","badge":"3 Sterne",
        "badgeColor":"#FF0000","id":"p1"},{"title":"Erika Beispiel","sub":"Diebstahl","id":"p2"}]}"""

    @Test
    fun `F6 opens the one agency straight in, shows the server's list and the detail the reply's id names`() {
        val l = TestHost.session("""{"t":"state","tabPolice":true,"tabMedic":false,"tabFire":false}""")
        l.press("F6")
        // With only police allowed, F6 opens straight into the police app and asks for its list at
        // once.
        assertTrue(l.client.field_1755 is TabletScreen)
        assertEquals(1, TestHost.sent("tablet.open").size)
        assertEquals("police", TestHost.sent("tablet.list").first()["app"].asString)
        l.server("""{"t":"tablet.open","police":true}""")
        l.server(rows)
        assertTrue(l.texts(false).containsAll(listOf("‹ Schließen", "Fahndung", "Max Muster", "3 Sterne", "Erika Beispiel")))
        TestHost.clickText("Erika Beispiel")
        // single() also proves that one click sends exactly one request.
        val req = TestHost.sent("tablet.detail").single()
        assertEquals("police" to "p2", req["app"].asString to req["id"].asString)
        // Detail ids carry the app as a prefix. medic:m1 does not belong to the open police app,
        // so the list stays.
        l.server("""{"t":"tablet.detail","id":"medic:m1","title":"Alt","rows":[{"k":"Alt","v":"x"}]}""")
        assertTrue("Max Muster" in l.texts(false), "a detail of another app keeps the list")
        // police:p2 matches the clicked row and replaces the list with the detail rows.
        l.server("""{"t":"tablet.detail","id":"police:p2","title":"Erika Beispiel","rows":[{"k":"Geboren","v":"01.02.1990"},{"k":"Delikte","v":"2"}]}""")
        assertTrue(l.texts(false).containsAll(listOf("‹ Zurück", "Geboren", "01.02.1990", "Delikte")))
        assertFalse("Max Muster" in l.texts(false))
        TestHost.clickText("‹ Zurück")
        assertTrue("Max Muster" in l.texts(false))
        l.press("F6")
        assertNull(l.client.field_1755)
    }

    @Test
    fun `no agency opens nothing, several show the chooser, unknown apps and rows without id change nothing, search sends the query`() {
        val l = TestHost.session("""{"t":"state","tabPolice":false,"tabMedic":false,"tabFire":false}""")
        l.press("F6")
        assertNull(l.client.field_1755)
        assertTrue(TestHost.sent("tablet.open").isEmpty())

        l.server("""{"t":"state","tabPolice":true,"tabMedic":true}""")
        l.press("F6")
        // With two agencies, F6 waits for tablet.open and sends no list request yet.
        assertTrue("Verbinde mit dem Behörden-Netz…" in l.texts(false))
        assertTrue(TestHost.sent("tablet.list").isEmpty())
        l.server("""{"t":"tablet.open","police":true,"medic":true}""")
        assertTrue(l.texts(false).containsAll(listOf("Polizei", "Rettungsdienst")))
        TestHost.clickText("Polizei")
        // Replacing "p2" with "" gives Erika an empty id.
        l.server(rows.replace("\"p2\"", "\"\""))
        // A list for army, an app the tablet did not offer, is ignored.
        l.server("""{"t":"tablet.list","app":"army","rows":[{"title":"Falsch","sub":"x","id":"a1"}]}""")
        assertFalse("Falsch" in l.texts(false))
        TestHost.clickText("Erika Beispiel")
        assertTrue(TestHost.sent("tablet.detail").isEmpty(), "a row without id opens nothing")

        TestHost.clickText("Bürger suchen")
        TestHost.clickText("Name eingeben und Enter…")
        l.type("Max")
        l.press("ENTER")
        val q = TestHost.sent("tablet.list").last()
        // The search sends a list request for the open app, with kind search and the typed q.
        assertEquals(listOf("police", "search", "Max"), listOf("app", "kind", "q").map { q[it].asString })
        l.press("ESCAPE")
        assertTrue("Rettungsdienst" in l.texts(false), "Esc leaves the app for the chooser")
        l.press("ESCAPE")
        assertNull(l.client.field_1755)
    }
}
