/*
 * Shows a vehicle control menu with a lock toggle, a drive-permission toggle, a kick-all button
 * and a scrollable list of players who have access followed by nearby players who do not. It reads
 * all of its state from PhoneData, and every button sends a JSON message with a "t" type field
 * through PhoneNet. Widgets are never patched: rebuild clears them all and re-creates them on
 * init, whenever PhoneData.vmAt changes and on every scroll step.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5244

/** Fahrzeug-Menü: aufschließen, Fahr-Berechtigung und Zugriff für Freunde/alle. */
class VehicleMenuScreen : class_437(class_2561.method_43470("Fahrzeug")) {

    /**
     * Last seen PhoneData.vmAt; when render sees a different value, it rebuilds so server updates
     * appear without reopening.
     */
    private var lastAt = 0L
    /**
     * Pixel offset of the player list, kept within 0..maxScroll.
     */
    private var scroll = 0
    private var maxScroll = 0

    /**
     * Mode 1 shows friends, 2 shows everyone, and any other value falls back to owner only.
     */
    private fun driveLabel() = when (PhoneData.vmDriveMode) {
        1 -> "Freunde"
        2 -> "Alle"
        else -> "Nur ich"
    }

    private fun send(t: String) {
        val o = JsonObject(); o.addProperty("t", t); PhoneNet.send(o.toString())
    }

    /**
     * Adding and removing send the same message, so the server decides the toggle direction from
     * its own list.
     */
    private fun sendAccess(uuid: String) {
        val o = JsonObject(); o.addProperty("t", "vehicle.menu.access"); o.addProperty("uuid", uuid)
        PhoneNet.send(o.toString())
    }

    /**
     * Recording vmAt before rebuilding keeps the first render from rebuilding a second time.
     */
    override fun method_25426() { lastAt = PhoneData.vmAt; rebuild() }

    // Unterkante der scrollbaren Liste (Platz für Hinweiszeile und Fertig-Button).
    private fun listBottom() = field_22790 - 52

    private fun rebuild() {
        method_37067()
        val cx = field_22789 / 2
        val bw = 300
        val added0 = PhoneData.vmAccess.map { it.uuid }.toHashSet()
        // Nearby players who already have access are counted once, through the access list.
        val rows = PhoneData.vmAccess.size + PhoneData.vmNearby.count { it.uuid !in added0 }
        val listTop = 116
        // listTop is 44+22+22+28. Example: height 300 gives listBottom 248 and a 132 px area; 10
        // rows need 200 px, so maxScroll is 68.
        maxScroll = (rows * 20 - (listBottom() - listTop)).coerceAtLeast(0)
        // Re-clamped because an update can shrink the list below the current offset.
        scroll = scroll.coerceIn(0, maxScroll)
        var y = 44
        method_37063(class_4185.method_46430(class_2561.method_43470(
            if (PhoneData.vmLocked) "§c🔒 Abgeschlossen §7— aufschließen"
            else "§a🔓 Aufgeschlossen §7— abschließen"
        )) { send("vehicle.menu.lock") }.method_46434(cx - bw / 2, y, bw, 20).method_46431())
        y += 22

        method_37063(class_4185.method_46430(class_2561.method_43470(
            "§6Fahren dürfen: §f${driveLabel()} §7(umschalten)"
        )) { send("vehicle.menu.drivemode") }.method_46434(cx - bw / 2, y, bw, 20).method_46431())
        y += 22

        method_37063(class_4185.method_46430(class_2561.method_43470("§eAlle rauswerfen"))
        { send("vehicle.menu.kick") }.method_46434(cx - bw / 2, y, bw, 20).method_46431())
        y += 28

        val top = y
        val bottom = listBottom()
        // Rows start higher by the scroll offset; rows above the top are skipped but still advance
        // y.
        y -= scroll
        // Liste: aktuell Berechtigte + Spieler in der Nähe zum Hinzufügen
        val allowed = PhoneData.vmAccess.map { it.uuid }.toHashSet()
        (PhoneData.vmAccess.map { it to true } +
            PhoneData.vmNearby.filter { it.uuid !in allowed }.map { it to false }).forEach { (p, isDriver) ->
            // Nur vollständig sichtbare Zeilen bekommen einen Button.
            if (y >= top && y + 18 <= bottom) {
                val label = if (isDriver) "§a✔ ${p.name} §7— entfernen" else "§7+ ${p.name} §8— Zugriff geben"
                method_37063(class_4185.method_46430(class_2561.method_43470(label)) {
                    sendAccess(p.uuid)
                }.method_46434(cx - bw / 2, y, bw, 18).method_46431())
            }
            // Rows step by 20 px while buttons are 18 px high, which leaves a 2 px gap; this
            // matches the 20 used in maxScroll and in scrolling.
            y += 20
        }

        method_37063(class_4185.method_46430(class_5244.field_24334) { method_25419() }
            .method_46434(cx - 100, field_22790 - 30, 200, 20).method_46431())
    }

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, pt: Float) {
        // Rebuilding before super draws lets the new widgets show in this same frame.
        if (PhoneData.vmAt != lastAt) { lastAt = PhoneData.vmAt; rebuild() }
        super.method_25394(g, mouseX, mouseY, pt)
        val f: class_327 = class_310.method_1551().field_1772
        g.method_25300(f, "§lFAHRZEUG", field_22789 / 2, 20, 0xFFFFFFFF.toInt())
        // The hint sits at height-44, between the list bottom (height-52) and the Done button
        // (height-30).
        g.method_25300(f, "§7Freunde-Modus = nur die eingetragenen Fahrer duerfen fahren",
            field_22789 / 2, field_22790 - 44, 0xFF9FB0C4.toInt())
    }

    override fun method_25401(mouseX: Double, mouseY: Double, sx: Double, sy: Double): Boolean {
        // With nothing to scroll, the event goes to default handling.
        if (maxScroll <= 0) return super.method_25401(mouseX, mouseY, sx, sy)
        // Wheel up (positive sy) lowers the offset by 20 px (one row) per notch; for example,
        // scroll 40 with sy 1 becomes 20.
        val next = (scroll - (sy * 20).toInt()).coerceIn(0, maxScroll)
        if (next != scroll) { scroll = next; rebuild() }
        return true
    }

    override fun method_25421() = false
    /**
     * Clearing the current screen returns straight to the game rather than to a parent screen.
     */
    override fun method_25419() = class_310.method_1551().method_1507(null)
}
