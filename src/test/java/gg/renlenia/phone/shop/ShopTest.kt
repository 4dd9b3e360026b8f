/*
 * Tests the furniture shop and the supermarket, from their open messages through catalogue data to
 * the buy and favourite messages the screens send. The furniture fixture holds two coin-priced
 * living-room items and one dollar-priced building material. It also has a favourite, a history
 * holding an unknown id, and balances of 500 dollars and 300 coins. `tap` clicks the last drawn
 * text that starts with a prefix, so buttons are matched by price or symbol without the rest of
 * their label. A refused buy is checked by finding no message sent.
 */
package gg.renlenia.phone.shop

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.FurnitureShopScreen
import gg.renlenia.phone.ui.SupermarketScreen
import host.Launcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShopTest {
    private val furniture = """{"t":"req","app":"furniture","furnitureItems":[
        {"id":"sofa","name":"Sofa","cat":"wohn","cur":"B","price":250,"model":"sofa"},
        {"id":"stuhl","name":"Stuhl","cat":"wohn","cur":"B","price":80,"model":"stuhl"},
        {"id":"beton","name":"Beton","cat":"bau","cur":"$","price":12,"mat":"stone"}],
        "furnitureCats":[{"id":"wohn","name":"Wohnzimmer","cur":"B"},{"id":"bau","name":"Bau","cur":"$"}],
        "furnitureFavs":["stuhl"],"furnitureHist":["sofa","weg"],"furnitureDollar":500,"furnitureCoins":300,"furnitureCanBuy":true}"""

    /**
     * This matches by prefix and takes the last match, so when a label is drawn several times the
     * one drawn latest wins.
     */
    private fun Launcher.tap(text: String) =
        frame.ops.last { it.kind() == "text" && it.text().startsWith(text) }.let { click(it.x() + 2.0, it.y() + 2.0, 0) }

    private fun Launcher.shown(text: String) = texts(false).any { it.startsWith(text) }

    @Test
    fun `furniture open opens the shop with its request, and buying and starring send their messages`() {
        val l = TestHost.session()
        // The open message alone opens the screen, which then asks for its catalogue with a `req`
        // for furniture.
        l.server("""{"t":"furniture.open"}""")
        assertInstanceOf(FurnitureShopScreen::class.java, l.client.field_1755)
        assertTrue(TestHost.sent("req").any { it["app"].asString == "furniture" })
        l.server(furniture)
        // The header shows both balances, Ⓑ for coins and $ for dollars.
        assertTrue(l.shown("Ⓑ 300") && l.shown("$ 500"))
        l.tap("Kaufen · Ⓑ250")
        // The only empty star is the sofa's: the chair is already a favourite, and the material
        // sits in the other tab.
        l.tap("☆")
        assertEquals("""{"t":"furniture.buy","id":"sofa","qty":1}""", TestHost.sent("furniture.buy").single().toString())
        assertEquals("sofa", TestHost.sent("furniture.fav").single()["id"].asString)
    }

    @Test
    fun `the stepper, the balance, the tabs and the search decide what is shown and bought`() {
        // Messages passed to `session` are applied before the test begins.
        val l = TestHost.session("""{"t":"furniture.open"}""", furniture)
        l.tap("+")
        // The stepper sets the quantity to 2, so the sofa's button reads 250 × 2 = 500.
        assertTrue(l.shown("Kaufen · Ⓑ500") && l.shown("×2"))
        l.tap("Kaufen · Ⓑ500")                      // 500 > 300 coins: no hit box
        assertTrue(TestHost.sent("furniture.buy").isEmpty())
        l.tap("Baustoffe")
        assertTrue(l.shown("Beton") && !l.shown("Sofa"))
        // The quantity stays 2 after the tab change, so the material's button reads 12 × 2 = 24
        // and the buy sends qty 2.
        l.tap("Kaufen · $24")
        assertEquals(2, TestHost.sent("furniture.buy").single()["qty"].asInt)
        l.tap("★ Favoriten")
        assertTrue(l.shown("Stuhl") && !l.shown("Sofa"))
        l.tap("⟲ Verlauf")                          // the unknown id "weg" is left out
        // The history lists the sofa and is not empty, so the empty-state text is absent.
        assertTrue(l.shown("Sofa") && !l.shown("Stuhl") && !l.shown("Noch nichts"))
        l.tap("Möbel (Ⓑ)")
        l.tap("Möbel oder Baustoff")
        // A search for xyz in the furniture tab matches no name and shows the not-found line with
        // the query.
        l.type("xyz")
        assertTrue(l.shown("Nichts gefunden für „xyz\""))
    }

    @Test
    fun `a card scrolled under the controls takes no clicks there, and a short window still draws the shop`() {
        // A fourth living-room item is added so the list is long enough to scroll.
        val l = TestHost.session("""{"t":"furniture.open"}""", furniture.replace("""{"id":"beton""", """{"id":"tisch","name":"Tisch","cat":"wohn","cur":"B","price":80},{"id":"beton"""))
        repeat(3) { l.command("scroll 400 250 -1") }
        l.click(400.0, 150.0, 0)                    // the search field, over the sofa's scrolled-away buy button
        assertTrue(TestHost.sent("furniture.buy").isEmpty())
        // Resizing the open screen to 640×240 and drawing one frame checks that the layout still
        // draws its category heading at that height.
        l.client.field_1755!!.method_25410(l.client, 640, 240)
        l.frame()
        assertTrue(l.shown("KATEGORIEN"))
    }

    @Test
    fun `supermarket open opens the market, the stepper sets the quantity, and buying needs leave and money`() {
        val l = TestHost.session()
        l.server("""{"t":"supermarket.open"}""")
        assertInstanceOf(SupermarketScreen::class.java, l.client.field_1755)
        assertTrue(TestHost.sent("req").any { it["app"].asString == "supermarket" })
        l.server("""{"t":"req","app":"supermarket","supermarketDollar":8,"supermarketCanBuy":false,"supermarketItems":[
            {"id":"brot","name":"Brot","price":3,"mat":"bread"},{"id":"wasser","name":"Wasser","price":2,"mat":"potion"}]}""")
        // With buying off, no buy button is drawn and the notice shows instead.
        assertTrue(l.shown("Nur direkt am Laden kaufbar.") && l.shown("Wasser") && !l.shown("Kaufen"))
        // A state message turns buying on without resending the catalogue.
        l.server("""{"t":"state","supermarketCanBuy":true}""")
        l.tap("+")
        l.tap("+")
        l.tap("Kaufen · $ 9")                       // 3 × 3 > 8: greyed, nothing sent
        l.tap("−")
        // One step down gives 2 × 3 = 6, within the balance of 8, so the buy goes out with qty 2.
        l.tap("Kaufen · $ 6")
        assertEquals("""{"t":"supermarket.buy","id":"brot","qty":2}""", TestHost.sent("supermarket.buy").single().toString())
        l.press("ESCAPE")
        assertNull(l.client.field_1755)
    }
}
