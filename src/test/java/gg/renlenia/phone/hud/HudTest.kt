/*
 * Sends state, notify, downed, bubble and hello messages to a fresh session and checks what the
 * HUD draws and which vanilla HUD parts stay. It also checks how F12, M, riding and the cinematic
 * flag change the HUD. hud() reads texts(true), and frame ops are read directly for positions and
 * fills.
 */
package gg.renlenia.phone.hud

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.CrosshairStore
import java.util.UUID
import net.minecraft.class_1297
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The HUD: what the server's messages make it draw, and F12 hiding it. */
class HudTest {

    private fun hud() = TestHost.launcher.texts(true)
    /**
     * Wraps a partial body such as "funkCh":"3" in a state message; fields left out keep their
     * earlier values.
     */
    private fun state(json: String) = TestHost.launcher.server("""{"t":"state",$json}""")

    @Test
    fun `the status panel and notifications show the server's state, F12 hides the whole HUD and brings it back`() {
        val l = TestHost.session("""{"t":"state","balance":1234567,"coins":35,"job":"Mechaniker","jobLevel":3,"onDuty":true,
            "wanted":2,"jailRemainMs":65000,"jailTotalMs":120000,"staminaBreathless":true,"stamina":0.3}""",
            """{"t":"notify","title":"Gehalt","body":"Du hast 500 $ bekommen","kind":"money"}""",
            """{"t":"notify","title":"Warnung","body":"Tank fast leer","kind":"warn"}""")
        // 1234567 is grouped with dots as $ 1.234.567, and jailRemainMs 65000 reads 1:05.
        assertTrue(hud().containsAll(listOf("phone.example", "$ 1.234.567", "◆ 35", "IM DIENST", "Mechaniker", "Lv 3", "⛓ In Haft", "1:05",
            "Außer Puste", "Gehalt", "Du hast 500 $ bekommen", "Warnung", "Tank fast leer", "M · Karte")))
        val y = { t: String -> l.frame.ops.first { it.text == t }.y }
        assertTrue(y("Gehalt") < y("Warnung"), "notifications stack downwards in arrival order")
        // With the phone session, the own panel replaces the vanilla health bar but the hotbar
        // stays.
        assertTrue("vanilla:health_bar" !in hud() && "vanilla:hotbar" in hud())

        l.press("F12")
        // The first F12 hides the whole HUD; the second restores it with the notifications still
        // there.
        assertTrue(l.client.field_1690.field_1842 && hud().isEmpty())
        l.press("F12")
        assertTrue("Gehalt" in hud())
        state(""""job":"","jailRemainMs":0,"staminaBreathless":false""")
        assertFalse(hud().any { it in listOf("Mechaniker", "⛓ In Haft", "Außer Puste") })
        l.press("M")
        assertFalse("M · Karte" in hud(), "no minimap under the open map")
        l.press("M")

        // hello with enabled false ends the phone HUD, brings back the vanilla health bar and
        // makes F12 do nothing.
        l.server("""{"t":"hello","enabled":false}""")
        assertTrue("phone.example" !in hud() && "vanilla:health_bar" in hud())
        l.press("F12")
        assertFalse(l.client.field_1690.field_1842, "F12 does nothing without the phone session")
    }

    @Test
    fun `in a vehicle the speedometer, fuel gauge and drive keys show, and the radio overview follows the channel`() {
        val l = TestHost.session("""{"t":"state","inVehicle":true,"driveFuelPct":15,"premium":true}""")
        // inVehicle alone shows no speedometer; it appears only after method_5804 is called on the
        // player with a new entity.
        assertFalse("km/h" in hud(), "no speedometer before the player rides")
        l.client.field_1724!!.method_5804(class_1297(l.client.field_1687))
        l.tick(1)
        // Fuel 15% shows as RESERVE 15%, 55% as Tank 55%, and -1 hides the gauge.
        assertTrue(hud().containsAll(listOf("km/h", "RESERVE 15%", "Steuerung", "Hupen", "Spurhalte", "Autopilot")))
        state(""""driveFuelPct":55""")
        assertTrue("Tank 55%" in hud())
        state(""""driveFuelPct":-1""")
        assertFalse(hud().any { it.startsWith("Tank") || it.startsWith("RESERVE") })
        state(""""inVehicle":false""")
        assertFalse("km/h" in hud())

        state(""""rpName":"Max Muster","funkCh":"3","funkTalkers":["Erika (#12)","Max Muster"]""")
        // The talker "Erika (#12)" shows as Erika funkt; the own rpName, Max Muster, is left out.
        assertTrue(hud().containsAll(listOf("FUNKKANAL 3", "Sendung", "Erika funkt")))
        state(""""funkCh":"fraktion","funkTalkers":["Max Muster"]""")
        assertTrue("FUNK · FRAKTION" in hud() && "Max Muster funkt" !in hud(), "the own name is no other talker")
        state(""""funkTalkers":[]""")
        // An empty talker list shows Empfang.
        assertTrue("Empfang" in hud())
        state(""""funkCh":"off"""")
        assertFalse(hud().any { it.startsWith("FUNK") })
    }

    @Test
    fun `downed, first steps, crosshair and cinematic bars`() {
        val l = TestHost.session("""{"t":"downed","on":true,"sub":"Warte auf Hilfe","progress":0.5,"medics":2}""",
            """{"t":"state","firstStepsActive":true,"firstStepsDone":1,"firstStepsTotal":3,"firstSteps":[{"title":"Ausweis holen","desc":"a","done":true},
            {"title":"Job suchen","desc":"Geh zum Jobcenter","done":false},{"title":"Auto kaufen","desc":"Zum Händler","done":false}]}""")
        assertTrue(hud().containsAll(listOf("Bewusstlos", "Warte auf Hilfe", "🚑 2 Sanitäter im Dienst — halte durch",
            "ERSTE SCHRITTE", "1/3", "Ausweis holen", "Job suchen", "Geh zum Jobcenter", "Auto kaufen")))
        assertFalse("Zum Händler" in hud(), "only the active step shows its description")
        l.server("""{"t":"downed","on":true,"medics":0}""")
        assertTrue("🚑 Kein Sanitäter im Dienst" in hud())
        l.server("""{"t":"downed","on":false}""")
        assertFalse("Bewusstlos" in hud())

        val w = l.client.method_22683().method_4486()
        // True while some fill in the active crosshair colour lies within 12 px of the horizontal
        // centre.
        val atCentre = { l.frame.ops.any { it.kind == "fill" && it.color == CrosshairStore.active().argb() && it.x in w / 2 - 12..w / 2 + 12 } }
        assertTrue(atCentre() && "vanilla:crosshair" !in hud())
        CrosshairStore.systemEnabled = false
        // The frame is drawn while the system is off, and the check reads that frame after the
        // flag is set back.
        l.frame()
        CrosshairStore.systemEnabled = true
        assertTrue("vanilla:crosshair" in hud(), "with the crosshair system off the game draws its own")

        state(""""cinematic":true""")
        // The frame is drawn after a 100 ms wait; the check wants a fill at 0,0 spanning the full
        // width, and panels, hotbar and crosshair gone.
        Thread.sleep(100)
        l.frame()
        assertTrue(l.frame.ops.any { it.kind == "fill" && it.x == 0 && it.y == 0 && it.x2 == w && it.color == 0xFF000000.toInt() })
        assertFalse(hud().any { it in listOf("phone.example", "ERSTE SCHRITTE", "vanilla:hotbar") } || atCentre())
    }

    @Test
    fun `speech bubbles stand over the other player until they expire`() {
        // Name-based UUIDs; the one built from "local" is expected to be the local player, whose
        // own bubble is hidden in first person.
        val other = UUID.nameUUIDFromBytes("other".toByteArray()).toString()
        val self = UUID.nameUUIDFromBytes("local".toByteArray()).toString()
        val l = TestHost.session("""{"t":"bubble","uuid":"$other","text":"Hallo Nachbar"}""",
            """{"t":"bubble","uuid":"$self","text":"Ich selbst"}""")
        assertTrue("Hallo Nachbar" in hud())
        assertFalse("Ich selbst" in hud(), "no own bubble in first person")
        // ms 0 replaces the earlier bubble with one that has already expired, so neither text
        // shows.
        l.server("""{"t":"bubble","uuid":"$other","text":"Tschüss","ms":0}""")
        assertFalse(hud().any { it == "Hallo Nachbar" || it == "Tschüss" })
    }
}
