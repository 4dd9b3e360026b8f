/*
 * Covers the escape menu and the character and appearance screens the server opens. Key presses
 * and taps go through TestHost.launcher, and server JSON arrives through server() or the session's
 * start messages. Each test checks the client's field_1755, the texts of the last frame and the
 * messages recorded by TestHost.sent. Character creation passes a name step before the creator
 * shows. The hairdresser and creator send each pick as a preview or set message, and the clothing
 * screen commits its changes only after Bestätigen and a purchase popup.
 */
package gg.renlenia.phone.menu

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.AppearancePickerScreen
import gg.renlenia.phone.ui.AppearanceScreen
import gg.renlenia.phone.ui.CustomInventoryScreen
import gg.renlenia.phone.ui.EscapeScreen
import gg.renlenia.phone.ui.MapScreen
import gg.renlenia.phone.ui.SettingsScreen
import net.minecraft.class_429
import net.minecraft.class_433
import net.minecraft.class_490
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The escape menu (ESC): its entries, character creation and the appearance menus the server opens. */
class EscapeMenuTest {

    /**
     * A getter, so each use reads the newest frame rather than a snapshot.
     */
    private val shown get() = TestHost.launcher.texts(false)

    /** Clicks the last text [text] of the last frame (the screen draws after the HUD). */
    private fun tap(text: String) =
        TestHost.launcher.frame.ops.last { it.kind == "text" && it.text == text }.let { TestHost.launcher.click(it.x + 2.0, it.y + 2.0, 0) }

    /** Clicks into the name field under the label [label]. */
    private fun box(label: String) = TestHost.launcher.frame.ops.last { it.text == label }.let { TestHost.launcher.click(it.x + 10.0, it.y + 18.0, 0) }
    /**
     * current is empty, so no face is chosen at first. The picker test reaches b_hoch by tapping
     * Hoch and then B, and a shows up as A.
     */
    private val face = """{"t":"appearance.face","options":[{"id":"a"},{"id":"b_hoch"}],"current":""}"""
    /**
     * kurz_braun is the server's current hair. The hairdresser test expects these three ids to
     * appear as Kurz and Lang tiles plus Braun and Blond tiles.
     */
    private val hair = """{"t":"appearance.hair","options":[{"id":"kurz_braun"},{"id":"kurz_blond"},{"id":"lang_rot"}],"current":"kurz_braun"}"""

    @Test
    fun `ESC in a world opens the escape menu with its requests, and ESC closes it`() {
        // balance 1200 is expected formatted as 1.200 €.
        val l = TestHost.session("""{"t":"state","balance":1200,"rpName":"Max Muster","faction":"Vagos"}""")
        l.press("ESCAPE")
        assertTrue(l.client.field_1755 is EscapeScreen)
        // Opening the menu requests map.full once, plus the bank and jobs app data.
        assertEquals(1, TestHost.sent("map.full").size)
        assertEquals(listOf("bank", "jobs"), TestHost.sent("req").map { it["app"].asString })
        assertTrue(shown.containsAll(listOf("PAUSE MENU", "Max Muster", "1.200 €", "Vagos", "Weiterspielen", "Zurück zur Lobby")))
        l.press("ESCAPE")
        assertNull(l.client.field_1755)
    }

    @Test
    fun `without the phone session the game keeps its own pause, inventory and options screens`() {
        // With enabled false, the mod leaves the game's own screens in place.
        val l = TestHost.session("""{"t":"hello","enabled":false}""")
        l.press("ESCAPE")
        assertTrue(l.client.field_1755 is class_433)
        // Opens the game's screens directly through method_1507 to check they are not swapped for
        // the mod's. The last call clears the screen again.
        l.client.method_1507(class_490(l.client.field_1724!!))
        assertFalse(l.client.field_1755 is CustomInventoryScreen)
        l.client.method_1507(class_429(null, l.client.field_1690))
        assertFalse(l.client.field_1755 is SettingsScreen)
        l.client.method_1507(null)
    }

    @Test
    fun `the entries send the lobby request, open the map and settings, and quitting asks first`() {
        val l = TestHost.session()
        l.press("ESCAPE")
        tap("Zurück zur Lobby")
        // The lobby entry sends net.lobby once and closes the menu.
        assertEquals(1, TestHost.sent("net.lobby").size)
        assertNull(l.client.field_1755)
        l.press("ESCAPE")
        tap("Karte ansehen")
        // Opening the map from the menu also sends map.used.
        assertTrue(l.client.field_1755 is MapScreen && TestHost.sent("map.used").isNotEmpty())
        // The two Escape presses leave the escape menu showing for the next tap.
        l.press("ESCAPE")
        l.press("ESCAPE")
        tap("Einstellungen")
        assertTrue(l.client.field_1755 is SettingsScreen)
        l.press("ESCAPE")
        // Escape from the settings returns to the escape menu instead of closing it.
        assertTrue(l.client.field_1755 is EscapeScreen)
        tap("Server verlassen")
        // The first click only asks; net.leave waits for the confirmation.
        assertTrue("SERVER VERLASSEN?" in shown && TestHost.sent("net.leave").isEmpty())
        tap("Ja, verlassen")
        assertEquals(1, TestHost.sent("net.leave").size)
        l.command("disconnect")
    }

    @Test
    fun `the name step checks the fields, sends char name, shows the server's error, and ESC cannot dismiss it`() {
        // needsName true starts at the name step, which is shown inside an EscapeScreen.
        val l = TestHost.session("""{"t":"char.create","active":true,"needsName":true}""")
        val screen = l.client.field_1755
        assertTrue(screen is EscapeScreen && "DEIN AUSWEIS" in shown)
        screen!!.method_25410(l.client, 640, 360)  // a window resize re-inits the screen
        // Vorname gets only M, below the 2-character minimum, so Weiter is refused.
        box("Vorname")
        l.type("M")
        box("Nachname")
        l.type("Muster")
        tap("Weiter  →")
        assertTrue("Bitte Vor- und Nachname eingeben (mind. 2 Zeichen)." in shown)
        box("Vorname")
        // Typing ax appends to M, giving Max. Enter now fails on the empty birth date instead.
        l.type("ax")
        l.press("ENTER")
        assertTrue("Geburtsdatum im Format TT.MM.JJJJ." in shown && TestHost.sent("char.name").isEmpty())
        box("Geburtsdatum (TT.MM.JJJJ)")
        l.type("01.02.1990")
        l.press("ESCAPE")
        // Escape is swallowed, so the very same screen instance stays.
        assertSame(screen, l.client.field_1755)
        l.press("ENTER")
        // Enter with all three fields valid sends them as one char.name message.
        assertEquals("""{"t":"char.name","first":"Max","last":"Muster","birth":"01.02.1990"}""", TestHost.sent("char.name").single().toString())
        assertTrue("Prüfe …" in shown)
        // A server error replaces the Prüfe … wait and offers Weiter again.
        l.server("""{"t":"char.create","error":"Name vergeben"}""")
        assertTrue("Name vergeben" in shown && "Weiter  →" in shown)
    }

    @Test
    fun `the creator sends each pick, asks to confirm once face and hair are chosen, and finalizes with the parts`() {
        // needsName false goes straight to the creator. The wardrobe.shop gender and the face list
        // arrive before the first frame.
        val l = TestHost.session("""{"t":"char.create","active":true,"needsName":false}""", """{"t":"wardrobe.shop","gender":"male"}""", face)
        assertTrue("CHARAKTER ERSTELLEN" in shown)
        tap("Wähle Gesicht UND Frisur")             // greyed until face and hair are chosen
        // Each pick is sent at once: first the gender, then face A (id a), and after the hair list
        // arrives, Blond. Combined with the current Kurz style, Blond gives kurz_blond.
        tap("♀ Weiblich")
        tap("A")
        tap("Frisur")
        l.server(hair)
        tap("Blond")
        assertEquals(listOf("female", "a", "kurz_blond"), listOf(TestHost.sent("appearance.setgender").single()["g"],
            TestHost.sent("appearance.setface").single()["id"], TestHost.sent("appearance.sethair").single()["id"]).map { it.asString })
        // The preview carries the combined face and hair.
        assertTrue(TestHost.sent("wardrobe.preview").last().let { it["face"].asString == "a" && it["hair"].asString == "kurz_blond" })
        tap("✔ Charakter erstellen")
        tap("Ja, erstellen")
        // mouth is sent as standard, though the test never picks one.
        assertEquals("""{"t":"char.finalize","g":"female","hair":"kurz_blond","face":"a","mouth":"standard"}""",
            TestHost.sent("char.finalize").single().toString())
        // active false from the server closes the creator.
        l.server("""{"t":"char.create","active":false}""")
        assertNull(l.client.field_1755)
    }

    @Test
    fun `clothing is tried on, an unowned piece is bought through the popup, and an unknown kind opens nothing`() {
        // An unknown appearance kind opens no screen.
        val l = TestHost.session("""{"t":"appearance.open","kind":"xyz"}""")
        assertNull(l.client.field_1755)
        l.server("""{"t":"appearance.open","kind":"clothing"}""")
        // Shirt Rot is worn, since worn maps oberteil to 1. Shirt Blau is the unowned piece of the
        // same vgroup shirt. The crystal-priced dress is female only.
        l.server("""{"t":"wardrobe.shop","gender":"male","bal":300,"items":[
            {"id":1,"name":"Shirt Rot","category":"oberteil","price":50,"owned":true,"color":16711680,"vgroup":"shirt"},
            {"id":2,"name":"Shirt Blau","category":"oberteil","price":50,"owned":false,"color":255,"vgroup":"shirt"},
            {"id":3,"name":"Kleid Rot","category":"kleid","price":7,"currency":"CRYSTAL","gender":"female"}],"worn":{"oberteil":1}}""")
        // The header shows bal 300 and a crystal balance of 0, since none was sent.
        assertTrue(shown.containsAll(listOf("KLEIDERLADEN", "$ 300   ◆ 0", "Shirt", "Getragen")))
        tap("Shirt")
        // The blue piece is found by its swatch: color 255 is 0x0000FF, drawn with full alpha as
        // 0xFF0000FF.
        val blue = l.frame.ops.first { it.kind == "fill" && it.color == 0xFF0000FF.toInt() }
        l.click(blue.x + 2.0, blue.y + 2.0, 0)
        // Trying on only previews, replacing oberteil 1 with 2.
        assertEquals(2, TestHost.sent("wardrobe.preview").last()["worn"].asJsonObject["oberteil"].asInt)
        tap("✓ Bestätigen")
        // Confirming with an unowned piece opens the purchase popup, listing one new piece at 50
        // $.
        assertTrue(shown.containsAll(listOf("Kleidung kaufen?", "1 neues Teil anziehen", "50 $")))
        tap("Kaufen")
        // Kaufen commits the worn set that includes the bought piece.
        assertEquals(2, TestHost.sent("wardrobe.commit").single()["worn"].asJsonObject["oberteil"].asInt)
        tap("Kleid")
        assertTrue("Keine Teile in dieser Kategorie" in shown, "a female piece is hidden from a male unless owned")
    }

    @Test
    fun `the hairdresser previews a pick and confirms it, bald too`() {
        // The hair list arrives right after the open, so the tiles are drawn before the first tap.
        val l = TestHost.session("""{"t":"appearance.open","kind":"hair"}""", hair)
        assertTrue(shown.containsAll(listOf("FRISEUR", "Kurz", "Lang", "Braun", "Blond", "Bestätigt")))
        tap("Blond")
        assertEquals("kurz_blond", TestHost.sent("wardrobe.preview").last()["hair"].asString)
        // Picking only previews; sethair waits for Bestätigen.
        assertTrue(TestHost.sent("appearance.sethair").isEmpty() && "Vorschau: Blond" in shown)
        tap("✓ Bestätigen")
        // Bald is sent as the id none.
        tap("— Glatze (keine Frisur) —")
        tap("✓ Bestätigen")
        assertEquals(listOf("kurz_blond", "none"), TestHost.sent("appearance.sethair").map { it["id"].asString })
        l.press("ESCAPE")
        assertNull(l.client.field_1755)
    }

    @Test
    fun `reopened, the hairdresser marks the server's current hair, not the last unconfirmed preview`() {
        // Blond is previewed and then dropped unconfirmed by Escape. The reopened screen gets the
        // same list, whose current is kurz_braun.
        val l = TestHost.session("""{"t":"appearance.open","kind":"hair"}""", hair)
        tap("Blond")
        l.press("ESCAPE")
        l.server("""{"t":"appearance.open","kind":"hair"}""")
        l.server(hair)
        val x = { t: String -> l.frame.ops.last { it.kind == "text" && it.text == t }.x }
        // Compares the x of the last drawn ✓ with that of the Blond label.
        assertTrue(x("✓") < x("Blond"), "✓ on the Braun tile, left of Blond's")
        l.press("ESCAPE")
    }

    @Test
    fun `wardrobe open and appearance pick open the shop and the picker, whose rows wear, buy and set`() {
        // For a female, the male-only Anzughose is hidden. Jeans is unowned and costs 9 crystals.
        val l = TestHost.session("""{"t":"wardrobe.shop","gender":"female","items":[{"id":1,"name":"Rock","category":"hose","owned":true},
            {"id":2,"name":"Jeans","category":"hose","price":9,"currency":"CRYSTAL"},{"id":3,"name":"Anzughose","category":"hose","gender":"male"}]}""",
            """{"t":"wardrobe.open"}""")
        assertTrue(l.client.field_1755 is AppearanceScreen)
        tap("Hose")
        assertTrue(shown.containsAll(listOf("Rock", "Jeans", "◆ 9")) && "Anzughose" !in shown)
        // Anziehen wears Rock (id 1), the ◆ 9 price buys Jeans (id 2), and the Nichts row takes
        // off whatever is worn in the hose category.
        tap("Anziehen")
        tap("◆ 9")
        tap("— Nichts (ausziehen) —")
        // l.sent holds the raw outgoing JSON strings in order.
        assertEquals(listOf("""{"t":"wardrobe.wear","id":1}""", """{"t":"wardrobe.buy","id":2}""", """{"t":"wardrobe.wear","category":"hose"}"""),
            l.sent.filter { it.contains("wardrobe.wear") || it.contains("wardrobe.buy") })
        l.server("""{"t":"appearance.pick","kind":"face"}""")
        // appearance.pick opens the picker, which requests appearance.face once.
        assertTrue(l.client.field_1755 is AppearancePickerScreen && TestHost.sent("appearance.face").size == 1)
        l.server(face)
        tap("Hoch")
        tap("B")
        tap("— Standard-Gesicht —")
        // Hoch then B selected b_hoch; the standard-face row sends none.
        assertEquals(listOf("b_hoch", "none"), TestHost.sent("appearance.setface").map { it["id"].asString })
        l.press("ESCAPE")
    }
}
