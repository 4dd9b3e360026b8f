/*
 * Tests the trade screen and TradeData, the state the screen draws from. A `trade.open` message
 * fills TradeData and opens the screen, and clicks on the screen come back as `trade.act`
 * messages. The `open` fixture offers five bread and a vehicle on the own side against two
 * diamonds and 250 dollars, with a balance of 1000, a money limit of 5000 and a garage of three
 * vehicles: offered, free and out. `acts` lists the sent `trade.act` messages with their `t` key
 * removed, so the assertions compare only the action fields and their order.
 */
package gg.renlenia.phone.trade

import com.google.gson.JsonParser
import gg.renlenia.phone.TestHost
import gg.renlenia.phone.net.TradeData
import gg.renlenia.phone.ui.TradeScreen
import host.Launcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TradeTest {
    private val open = """{"t":"trade.open","partner":"Nachbar","partnerUuid":"u2","balance":1000,"maxMoney":5000,"theirMoney":250,
        "mine":[{"kind":"item","slot":9,"amt":5,"path":"bread","n":"Brot"},{"kind":"veh","id":7,"n":"Golf","price":9000}],
        "theirs":[{"slot":3,"amt":2,"path":"diamond","n":"Diamant"}],
        "garage":[{"id":7,"n":"Golf","price":9000,"offered":true},{"id":8,"n":"Polo","price":4000},{"id":9,"n":"Käfer","out":true}]}"""

    private fun Launcher.op(text: String) = frame.ops.last { it.kind() == "text" && it.text().startsWith(text) }
    private fun Launcher.tap(text: String, button: Int = 0) = op(text).let { click(it.x() + 2.0, it.y() + 2.0, button) }
    private fun acts() = TestHost.sent("trade.act").map { it.remove("t"); it.toString() }

    @Test
    fun `trade open shows both offers, and offering, retracting, vehicles and closing send trade act`() {
        val l = TestHost.session()
        l.server(open)
        assertInstanceOf(TradeScreen::class.java, l.client.field_1755)
        val t = l.texts(false)
        // The own summary counts items by amount, giving 5, and values the vehicle at 9.000 with a
        // dot for thousands.
        assertTrue("Nachbar" in t && "5 Gegenstände  ·  1 Fahrzeug  ·  Wert ≈ 9.000 $" in t && "2 Gegenstände  ·  250 $" in t, t.toString())
        val hotbar1 = l.frame.ops.last { it.text() == "1" }  // the label of hotbar slot 0
        l.click(hotbar1.x() + 4.0, hotbar1.y() + 4.0, 0)
        // A left click on hotbar slot 0 offers 1 item and a right click offers 64, as the `d`
        // values in the final list show.
        l.click(hotbar1.x() + 4.0, hotbar1.y() + 4.0, 1)
        val bread = l.frame.ops.first { it.kind() == "item" && it.text().endsWith("bread") }  // my first offer cell
        // Clicking the first own offer cell retracts 1 from index 0.
        l.click(bread.x() + 2.0, bread.y() + 2.0, 0)
        l.tap("FAHRZEUGE (3)")
        l.tap("Golf"); l.tap("Polo"); l.tap("Käfer")     // Golf is offered, Käfer is out
        l.press("ESCAPE")
        assertNull(l.client.field_1755)
        // Käfer is out and sends nothing, so these six actions, in this order, are the whole
        // record.
        assertEquals(listOf("""{"a":"offer","slot":0,"d":1}""", """{"a":"offer","slot":0,"d":64}""", """{"a":"retract","i":0,"d":-1}""",
            """{"a":"veh.remove","id":7}""", """{"a":"veh.add","id":8}""", """{"a":"close"}"""), acts())
    }

    @Test
    fun `the typed amount goes out clamped after a pause, confirming needs the money and no lock, and trade close sends nothing`() {
        val l = TestHost.session(open)
        l.tap("Betrag eingeben")
        l.type("99999")                                  // four digits fit "5000"; 9999 is clamped
        // Seven ticks are too few for the pause to end; the eighth sends one money action with
        // 9999 clamped to 5000.
        l.tick(7)
        assertTrue(acts().isEmpty())
        l.tick(1)
        assertEquals(listOf("""{"a":"money","amount":5000}"""), acts())
        l.server(open.replace("\"balance\":1000", "\"balance\":1000,\"myMoney\":5000"))
        // myMoney 5000 against a balance of 1000 shows the warning that there is not enough money.
        assertTrue("nicht genug Geld" in l.texts(false))
        l.tap("BESTÄTIGEN")
        // With a lock of 60000 the button reads ANGEBOT GEÄNDERT. Neither this tap nor the earlier
        // confirm sends anything, so the record still holds only the money action.
        l.server(open.replace("\"balance\":1000", "\"myMoney\":50,\"lock\":60000,\"balance\":1000"))
        l.tap("ANGEBOT GEÄNDERT")
        assertEquals(1, acts().size)
        l.server(open.replace("\"balance\":1000", "\"myMoney\":50,\"theirConfirm\":true,\"balance\":1000"))
        assertTrue("✔  PARTNER HAT BESTÄTIGT" in l.texts(false))
        // With 50 offered, no lock and the partner's confirm shown, the tap sends confirm.
        l.tap("BESTÄTIGEN")
        assertEquals("""{"a":"confirm"}""", acts().last())
        l.server("""{"t":"trade.close"}""")
        assertNull(l.client.field_1755)
        assertFalse(TradeData.active)
        // `trade.close` closes the screen and clears TradeData without a close action, leaving the
        // two earlier actions.
        assertEquals(2, acts().size)
    }

    @Test
    fun `TradeData apply replaces every field, missing keys take their defaults, and money is clamped to the limit`() {
        TestHost.session()
        // The lock of 3000 is checked as 2000..3000 because time passes between apply and
        // lockRemaining.
        TradeData.apply(JsonParser.parseString(open.replace("\"balance\"", "\"lock\":3000,\"myConfirm\":true,\"balance\"")).asJsonObject)
        assertTrue(TradeData.active && TradeData.myConfirm && TradeData.lockRemaining() in 2000L..3000L)
        val e = TradeData.theirs.single()
        // A missing kind becomes item, and the bare path gets the minecraft namespace.
        assertEquals(listOf("item", "3", "2", "minecraft", "diamond", "Diamant"), listOf(e.kind, "${e.slot}", "${e.amount}", e.ns, e.path, e.name))
        // The Polo entry has no path and gets minecart, and its missing `offered` reads false.
        assertEquals(listOf("minecart", "false", "true"), TradeData.garage[1].let { listOf(it.path, "${it.offered}", "${TradeData.garage[2].out}") })
        // A sparse object resets every field: the null partner becomes an empty string, lists
        // empty out, confirm turns false, and maxMoney -5 leaves a limit of 0.
        TradeData.apply(JsonParser.parseString("""{"partner":null,"maxMoney":-5}""").asJsonObject)
        assertTrue(TradeData.partner == "" && TradeData.mine.isEmpty() && TradeData.garage.isEmpty() && !TradeData.myConfirm)
        assertEquals(listOf(0L, 0L, 16L), listOf(TradeData.limit(), TradeData.lockRemaining(), TradeData.maxEntries.toLong()))
        TradeData.apply(JsonParser.parseString("""{"maxMoney":5000000}""").asJsonObject)
        // The money is sent at once, with no pause. The amount is capped at 999999 even though the
        // limit is 5,000,000.
        TradeData.money(2_000_000)
        assertEquals("""{"a":"money","amount":999999}""", acts().single())
        // After clear no trade is active.
        TradeData.clear()
        assertFalse(TradeData.active)
    }
}
