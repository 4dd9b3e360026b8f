/*
 * Shows a settings screen with four on/off toggles and a link to the keybinding screen, and can
 * add a button that opens it to the options screen. Opening the screen sends two get requests
 * through PhoneNet and then builds the buttons. Each toggle first flips its PhoneData flag, then
 * sends the new value as a JSON message, then rebuilds every button so the labels show the new
 * flag. Closing goes back to the parent screen given to the constructor.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_429
import net.minecraft.class_437
import net.minecraft.class_5244

/**
 * Einstellungen zu deinem 4-Blocks-Handy: stumm geschaltete Anfragen, Flugmodus und
 * Standortfreigabe für Kontakte und Fraktion.
 */
class FourBlocksSettingsScreen(private val parent: class_437?) :
    class_437(class_2561.method_43470("4 Blocks Einstellungen")) {

    override fun method_25426() {
        // Each send is wrapped on its own, so if the first request fails the second is still sent
        // and the buttons are still built.
        runCatching { PhoneNet.send("""{"t":"settings.requests.get"}""") }
        runCatching { PhoneNet.send("""{"t":"settings.phone.get"}""") }
        rebuild()
    }

    private fun rebuild() {
        // Removes the current widgets first; without this each rebuild would stack a new set of
        // buttons over the old ones.
        method_37067()
        val cx = field_22789 / 2
        val bw = 300
        val bx = cx - bw / 2
        // Rows start at 44 and step down by 22, a 20-pixel button plus a 2-pixel gap; every button
        // is 300 wide and centred.
        var y = 44

        // Generalschalter: Anfragen (Handschlag/Handel) stumm.
        method_37063(class_4185.method_46430(class_2561.method_43470(reqLabel())) {
            // The local flag changes before the message is sent, so the label flips at once,
            // whatever the server answers.
            val next = !PhoneData.reqMuteGeneral
            PhoneData.reqMuteGeneral = next
            PhoneNet.send("""{"t":"settings.requests.mute","on":$next}""")
            rebuild()
        }.method_46434(bx, y, bw, 20).method_46431()); y += 22

        // Flugmodus.
        method_37063(class_4185.method_46430(class_2561.method_43470(airLabel())) {
            val next = !PhoneData.airplane
            PhoneData.airplane = next
            PhoneNet.send("""{"t":"settings.phone.air","on":$next}""")
            rebuild()
        }.method_46434(bx, y, bw, 20).method_46431()); y += 22

        // Standortfreigabe für Kontakte.
        method_37063(class_4185.method_46430(class_2561.method_43470(gpsContactsLabel())) {
            val next = !PhoneData.shareContacts
            PhoneData.shareContacts = next
            // Both location toggles use the same message type and differ only in the key, so each
            // message carries just one of the two flags.
            PhoneNet.send("""{"t":"settings.location.share","contacts":$next}""")
            rebuild()
        }.method_46434(bx, y, bw, 20).method_46431()); y += 22

        // Standortfreigabe für Fraktionsmitglieder.
        method_37063(class_4185.method_46430(class_2561.method_43470(gpsFactionLabel())) {
            val next = !PhoneData.shareFaction
            PhoneData.shareFaction = next
            PhoneNet.send("""{"t":"settings.location.share","faction":$next}""")
            rebuild()
        }.method_46434(bx, y, bw, 20).method_46431()); y += 22

        // Tastenbelegungen.
        method_37063(class_4185.method_46430(class_2561.method_43470("Tastenbelegungen …")) {
            // Diesen Screen als Eltern-Screen übergeben.
            class_310.method_1551().method_1507(KeybindsScreen(this))
        }.method_46434(bx, y, bw, 20).method_46431()); y += 22

        // The bottom button calls the close method, so it goes back to parent like any other
        // close.
        method_37063(class_4185.method_46430(class_5244.field_24334) { method_25419() }
            .method_46434(cx - 100, field_22790 - 30, 200, 20).method_46431())
    }

    /**
     * With the § formatting codes, muted requests and airplane mode on show as red, while location
     * sharing shows green when it is on.
     */
    private fun reqLabel() = "Anfragen (Handschlag/Handel): " +
        if (PhoneData.reqMuteGeneral) "§cStumm§r" else "§aAn§r"

    private fun airLabel() = "Flugmodus: " +
        if (PhoneData.airplane) "§cAn (stumm)§r" else "§aAus§r"

    private fun gpsContactsLabel() = "Standort · Kontakte: " +
        if (PhoneData.shareContacts) "§aAn§r" else "§cAus§r"

    private fun gpsFactionLabel() = "Standort · Fraktion: " +
        if (PhoneData.shareFaction) "§aAn§r" else "§cAus§r"

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.method_25394(g, mouseX, mouseY, partialTick)
        val f = class_310.method_1551().field_1772
        val cx = field_22789 / 2
        // The title and hint are drawn after super, so they sit on top of the background and
        // widgets.
        g.method_25300(f, "§l4 Blocks Einstellungen", cx, 18, 0xFFFFFFFF.toInt())
        g.method_25300(f,
            "§7Stummgeschaltete Anfragen erscheinen nur im Chat (unten links).", cx, 74, 0xFF9FB0C4.toInt())
    }

    override fun method_25419() {
        // Returns to the screen that opened this one; injectButton passes the options screen here.
        class_310.method_1551().method_1507(parent)
    }

    override fun method_25421(): Boolean = false

    companion object {
        /**
         * Hängt einen "4 Blocks Einstellungen"-Button in den Optionen-Screen ein: anstelle
         * des Credits-Buttons, sonst neben dem Voice-Chat-Button, sonst unten links.
         */
        fun injectButton(screen: class_429) {
            val btns = Screens.getButtons(screen)
            // The credits button is found by comparing its shown text with the translation of the
            // credits key, so the match follows the client language.
            val creditsLabel = class_2561.method_43471("options.credits_and_attribution").string
            val credits = btns.firstOrNull { it.method_25369().string == creditsLabel }
            val bx: Int; val by: Int; val bw: Int; val bh: Int
            if (credits != null) {
                // Slot des Credits-Buttons übernehmen.
                bx = credits.method_46426(); by = credits.method_46427(); bw = credits.method_25368(); bh = credits.method_25364()
                // The button list from Screens.getButtons is edited directly: the credits button
                // is removed here and the new button is appended below.
                btns.remove(credits) // Credits-Button entfernen
            } else {
                val voice = btns.firstOrNull { it.method_25369().string == "Voice-Chat…" }
                // This fallback matches only the exact label "Voice-Chat…", including the ellipsis
                // character.
                if (voice != null) {
                    // Rechts neben den Voice-Chat-Button setzen.
                    bx = voice.method_46426() + voice.method_25368() + 4; by = voice.method_46427(); bw = 150; bh = voice.method_25364()
                } else {
                    // Notfall: unten links im aktuellen Optionen-Fenster.
                    bx = 140; by = screen.field_22790 - 26; bw = 150; bh = 20
                }
            }
            btns += class_4185.method_46430(class_2561.method_43470("4 Blocks Einstellungen")) {
                // Passing the options screen as parent means closing the settings leads back to
                // it.
                class_310.method_1551().method_1507(FourBlocksSettingsScreen(screen))
            }.method_46434(bx, by, bw, bh).method_46431()
        }
    }
}
