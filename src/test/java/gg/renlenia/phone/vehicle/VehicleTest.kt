/*
 * Exercises the vehicle features through a TestHost session. Each case injects server JSON
 * messages, presses keys or clicks drawn texts. It then checks the open screen, the kinds of
 * request sent and the state kept in PhoneData or VehicleMeshes. The kinds helper reduces every
 * sent message to its t value in order and leaves out two types sent on timers, so the assertions
 * see only requests the player triggered. Several cases also check that malformed, partial or
 * empty entries are skipped or change nothing.
 */
package gg.renlenia.phone.vehicle

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.render.VehicleMeshes
import gg.renlenia.phone.ui.DealerScreen
import gg.renlenia.phone.ui.FuelScreen
import gg.renlenia.phone.ui.VehicleMenuScreen
import host.Launcher
import net.minecraft.class_1937
import net.minecraft.class_8113
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Vehicles: the keys, the vehicle menu, fuel, dealer, vehicle production, vehicle models. */
class VehicleTest {

    /**
     * Clicks the centre of the first text op the predicate accepts, or of the final one when last
     * is set, for a label drawn more than once in a frame.
     */
    private fun Launcher.clickText(pick: (String) -> Boolean, last: Boolean = false) {
        val ops = frame.ops.filter { it.kind == "text" && pick(it.text) }
        val op = if (last) ops.last() else ops.first()
        click((op.x + op.x2) / 2.0, (op.y + op.y2) / 2.0, 0)
    }

    private fun Launcher.clickText(text: String, last: Boolean = false) = clickText({ it == text }, last)

    /**
     * Reads each t value by string slicing rather than JSON parsing, so it relies on "t":" being
     * written without spaces.
     */
    private fun kinds() = TestHost.launcher.sent.map { it.substringAfter("\"t\":\"").substringBefore('"') }.filter { it != "look" && it != "faction.locs" } // both sent on their own timers

    @Test
    fun `L locks at any time, F4 F5 and H act only in a vehicle`() {
        val l = TestHost.session()
        listOf("L", "F4", "F5", "H").forEach { l.press(it) }
        // Outside a vehicle only L sends anything.
        assertEquals(listOf("vehicle.lock"), kinds())
        l.server("""{"t":"state","inVehicle":true}""")
        listOf("F4", "F5", "H").forEach { l.press(it) }
        // The two toggles also switch flags in PhoneData on the client.
        assertEquals(listOf("vehicle.lock", "laneassist.toggle", "autopilot.toggle", "vehicle.horn"), kinds())
        assertTrue(PhoneData.laneAssistOn && PhoneData.autopilotOn)
    }

    @Test
    fun `the vehicle menu sends its buttons' requests and follows the server's updates`() {
        val l = TestHost.session()
        l.server("""{"t":"vehicle.menu.open","locked":true,"driveMode":1,"access":[{"uuid":"a1","name":"Anna"}],
            "nearby":[{"uuid":"a1","name":"Anna"},{"uuid":"b2","name":"Ben"},{"name":"Ohne"}]}""")
        assertTrue(l.client.field_1755 is VehicleMenuScreen)
        val texts = l.texts(false)
        assertTrue(texts.containsAll(listOf("Fahren dürfen: Freunde (umschalten)", "✔ Anna — entfernen", "+ Ben — Zugriff geben")))
        // A nearby entry without a uuid is not listed.
        assertFalse(texts.any { "Ohne" in it })
        l.clickText({ "Abgeschlossen" in it })
        l.clickText("Fahren dürfen: Freunde (umschalten)")
        l.clickText("Alle rauswerfen")
        l.clickText("+ Ben — Zugriff geben")
        // One request per clicked button, in click order.
        assertEquals(listOf("vehicle.menu.lock", "vehicle.menu.drivemode", "vehicle.menu.kick", "vehicle.menu.access"), kinds())
        assertEquals("b2", TestHost.sent("vehicle.menu.access").single()["uuid"].asString)
        Thread.sleep(2)
        l.server("""{"t":"vehicle.menu","locked":false,"driveMode":2,"access":[]}""")
        // The update replaces the access list: once it is empty, the player who had access is
        // offered it again, and the lock and drive-mode labels follow the new values.
        assertTrue(l.texts(false).containsAll(listOf("🔓 Aufgeschlossen — abschließen", "Fahren dürfen: Alle (umschalten)", "+ Anna — Zugriff geben")))
    }

    @Test
    fun `the fuel station fills a tank that is not full and only closes on a full one`() {
        val l = TestHost.session("""{"t":"fuel.open","pct":35,"liters":21,"cap":60,"costFull":78}""")
        assertTrue(l.client.field_1755 is FuelScreen)
        // The tank values are shown as the server sent them, pct as a percentage and liters over
        // cap.
        assertTrue(l.texts(false).containsAll(listOf("35 %", "21 / 60 L")))
        l.clickText("⛽ Volltanken  ·  78 $")
        assertEquals(1, TestHost.sent("fuel.fill").size)
        assertNull(l.client.field_1755)
        l.server("""{"t":"fuel.open","pct":100,"liters":60,"cap":60}""")
        l.clickText("Tank voll")
        // On a full tank the button only closes the screen, so the fill count stays at one.
        assertEquals(1, TestHost.sent("fuel.fill").size)
        assertNull(l.client.field_1755)
    }

    @Test
    fun `the dealer pages through its cars and buys one by type, an entry without type or an empty list buys nothing`() {
        val l = TestHost.session()
        l.server("""{"t":"dealer.open","items":[{"name":"Kombi","model":"kombi","price":12500,"speed":0.5,"type":"kombi"},
            {"name":"Sportler","model":"sport","price":1234567,"speed":1.3,"type":"sport"},{"name":"Ohne Typ","price":5}]}""")
        // Prices use dots as thousands separators; for example, 12500 is shown as 12.500 $.
        assertTrue(l.texts(false).containsAll(listOf("Kombi", "12.500 $")))
        l.clickText("›")
        assertTrue(l.texts(false).containsAll(listOf("Sportler", "1.234.567 $")))
        l.clickText("Kaufen  ·  1.234.567 $")
        assertEquals("sport", TestHost.sent("veh.buy").single()["type"].asString)
        assertNull(l.client.field_1755)
        l.server("""{"t":"dealer.open","items":[{"name":"Ohne Typ","price":5}]}""")
        // An entry without a type sends nothing and the dealer screen stays open.
        l.clickText("Kaufen  ·  5 $")
        assertTrue(l.client.field_1755 is DealerScreen)
        l.server("""{"t":"dealer.open","items":[]}""")
        assertTrue("Zurzeit keine Fahrzeuge verfügbar." in l.texts(false))
        l.clickText("Schließen")
        // Still only the single purchase of the sport entry.
        assertEquals(1, TestHost.sent("veh.buy").size)
        assertNull(l.client.field_1755)
    }

    @Test
    fun `vehicle production builds the selected vehicle by model or name, and not one that is unaffordable`() {
        val l = TestHost.session()
        l.server("""{"t":"vehprod.open","cash":50000,"vehicles":[{"name":"Kombi","model":"kombi","fee":20000,"hours":2.5,
            "affordable":true,"materials":[{"label":"Stahl","have":10,"need":8}]},{"name":"Laster","fee":90000,"hours":0.75},
            {"name":"Bus","fee":5,"affordable":true}]}""")
        // Hours are rounded for display: 2.5 shows as ≈ 3 h, and 0.75 is shown as 45 min further
        // down. Materials show have/need, here 10/8.
        assertTrue(l.texts(false).containsAll(listOf("Guthaben:  50.000 $", "KOMBI", "10/8", "20.000 $", "≈ 3 h Arbeit")))
        // The first vehicle is selected when the screen opens, so this builds the first vehicle.
        l.clickText("BAUEN")
        l.clickText("Laster", last = true)
        assertTrue(l.texts(false).containsAll(listOf("≈ 45 min Arbeit", "Du hast noch nicht genug")))
        // The entry has no affordable flag, so no build button is drawn for it.
        assertFalse("BAUEN" in l.texts(false))
        l.clickText("Bus", last = true)
        l.clickText("BAUEN")
        // The id is the model when there is one and the name otherwise: kombi for the first
        // vehicle, Bus for the one without a model.
        assertEquals(listOf("kombi", "Bus"), TestHost.sent("vehprod.build").map { it["id"].asString })
    }

    @Test
    fun `veh_models gives a parked vehicle its key and colours until its time runs out, and the minimap car takes the colour`() {
        val l = TestHost.session("""{"t":"state","inVehicle":true}""")
        val world = l.client.field_1687!!
        // A class_8113.class_8122 placed at GROUND height gives the message a real entity id to
        // refer to.
        val car = class_8113.class_8122(world).apply { method_5814(1.5, class_1937.GROUND.toDouble(), 0.5) }
        world.addEntity(car)
        // ttl 400 lies between the two sleeps: the data is present after 150 ms and gone after 450
        // ms.
        l.server("""{"t":"veh.models","models":[{"id":${car.method_5628()},"key":"kombi","cols":[1193046,-1,-1,-1],"ttl":400}]}""")
        assertEquals("kombi", PhoneData.vehicleKeyFor(car.method_5628()))
        Thread.sleep(150)
        l.tick(1)
        assertTrue(l.frame.ops.any { it.kind == "fill" && it.color == 0xFF123456.toInt() }, "the minimap car in the vehicle's colour")
        Thread.sleep(300)
        assertNull(PhoneData.vehicleKeyFor(car.method_5628()))
        assertNull(PhoneData.vehicleColorsFor(car.method_5628()))
    }

    @Test
    fun `veh_tune wins over the defaults, skips a bad entry, and a later set replaces the earlier`() {
        val l = TestHost.session()
        l.server("""{"t":"veh.tune","tune":{"kombi":{"scale":2,"yaw":90,"y":0.5},"bad":{"scale":"x"}}}""")
        // Scale, yaw and y from the kombi entry land in its Tune, while the bad entry, whose scale
        // is a string, is dropped and falls back to the defaults.
        assertEquals(VehicleMeshes.Tune(2f, 90f, 0f, 0.5f, 0f), VehicleMeshes.tuneOf("kombi"))
        // scaleFor multiplies the base 0.63 by the tuned scale: 0.63 × 2 = 1.26.
        assertEquals(0.63f * 2f, VehicleMeshes.scaleFor("kombi"), 1e-6f)
        assertEquals(VehicleMeshes.Tune(), VehicleMeshes.tuneOf("bad"))
        l.server("""{"t":"veh.tune","tune":{"sport":{}}}""")
        // A new veh.tune replaces the whole table, so kombi, which is missing from it, falls back
        // to the defaults.
        assertEquals(VehicleMeshes.Tune(), VehicleMeshes.tuneOf("kombi"))
        assertEquals(0.63f, VehicleMeshes.scaleFor("kombi"), 1e-6f)
    }
}
