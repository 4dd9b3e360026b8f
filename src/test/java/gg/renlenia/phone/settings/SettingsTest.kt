/*
 * Drives the settings screens with clicks and key presses on the shared launcher, then checks
 * which screen is open, which messages were sent and which config values changed. `tap` clicks 2
 * pixels inside the last drawn text op whose text matches exactly, so it always acts on the frame
 * drawn most recently. `settings` starts a session, opens the game's options screen and picks a
 * tab; the tests expect a SettingsScreen to be open at that point. Key bindings, voice config and
 * airplane mode are global, so `restore` resets them after every test.
 */
package gg.renlenia.phone.settings

import gg.renlenia.phone.PhoneClient
import gg.renlenia.phone.TestHost
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.ui.CrosshairCodec
import gg.renlenia.phone.ui.CrosshairConfig
import gg.renlenia.phone.ui.CrosshairStore
import gg.renlenia.phone.ui.FourBlocksSettingsScreen
import gg.renlenia.phone.ui.IrisBridge
import gg.renlenia.phone.ui.KeybindsScreen
import gg.renlenia.phone.ui.MapScreen
import gg.renlenia.phone.ui.SettingsScreen
import gg.renlenia.phone.ui.VoiceSettingsScreen
import gg.renlenia.phone.voice.VoiceConfig
import java.util.Base64
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_156
import net.minecraft.class_304
import net.minecraft.class_3675
import net.minecraft.class_429
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW

/** Settings in place of the game's options: CityLink keys, voice, the crosshair share code, shaders without Iris. */
class SettingsTest {

    /**
     * These are getters, not fields, so each use reads the launcher and its current frame again
     * after screens change.
     */
    private val l get() = TestHost.launcher
    private val shown get() = l.texts(false)
    /**
     * This is the binding paired with the label in the mod's list of rebindable keys; `first`
     * throws if the label is absent.
     */
    private val mapKey get() = PhoneClient.rebindableKeys.first { it.first == "Stadtkarte" }.second

    private fun tap(text: String, button: Int = 0) =
        l.frame.ops.last { it.kind == "text" && it.text == text }.let { l.click(it.x + 2.0, it.y + 2.0, button) }

    /** The settings as the game's options screen opens them, on tab [tab]. */
    private fun settings(tab: String) {
        TestHost.session()
        l.client.method_1507(class_429(null, l.client.field_1690))
        l.frame()
        tap(tab)
    }

    @AfterEach
    fun restore() {
        // Sets the map key back to its default, which the tests below expect to find shown as M.
        mapKey.method_1422(mapKey.method_1429()); class_304.method_1426()
        VoiceConfig.pushToTalk = true; VoiceConfig.deafenKey = -1; VoiceConfig.deafenMouse = false
        PhoneData.airplane = false
    }

    @Test
    fun `outside a session the pause menu's options get Voice-Chat and 4 Blocks, which reaches the key binds and airplane mode`() {
        // The test leaves the session first, so the pause menu opens the game's own options
        // screen.
        l.command("disconnect"); l.join()
        l.press("ESCAPE")
        tap("Options...")
        // Outside a session the options screen stays the game's own and only gains two buttons.
        assertTrue(l.client.field_1755 is class_429 && shown.containsAll(listOf("Voice-Chat…", "4 Blocks Einstellungen")))
        tap("Voice-Chat…")
        assertTrue(l.client.field_1755 is VoiceSettingsScreen)
        l.press("ESCAPE")
        tap("4 Blocks Einstellungen")
        TestHost.clickText("Tastenbelegungen")
        assertTrue(l.client.field_1755 is KeybindsScreen)
        l.press("ESCAPE")
        // ESC on the key binds returns to the screen they were opened from, not to the game.
        assertTrue(l.client.field_1755 is FourBlocksSettingsScreen)
        TestHost.clickText("Flugmodus")
        assertTrue(PhoneData.airplane)
    }

    @Test
    fun `all thirteen tabs fit the screen the mod sets and the last opens its pane`() {
        settings("Barrierefreiheit")
        // Only the last tab is checked against the screen's bounds; its pane heading appearing
        // shows that the click reached it.
        assertTrue(l.frame.ops.last { it.text == "Barrierefreiheit" }.y2 <= l.client.field_1755!!.field_22790 && "LESBARKEIT" in shown)
    }

    @Test
    fun `the game's options open as the settings, a CityLink toggle tells the server, and ESC goes back to the game`() {
        settings("4Blocks")
        // Opening the settings asks the server for the current values exactly once.
        assertTrue(l.client.field_1755 is SettingsScreen && TestHost.sent("settings.requests.get").size == 1)
        tap("Standort mit Fraktion teilen")
        // The toggle sends the new value and updates PhoneData at once, without a reply; sharing
        // starts on, so one tap sends false.
        assertEquals("""{"t":"settings.location.share","faction":false}""", TestHost.sent("settings.location.share").single().toString())
        assertFalse(PhoneData.shareFaction)
        l.press("ESCAPE")
        // ESC leaves the settings straight to the game with no screen open.
        assertNull(l.client.field_1755)
    }

    @Test
    fun `a CityLink key row shows the capture, takes the next key, ESC cancels, and a right click restores the default`() {
        settings("4Blocks Tasten")
        // M is the map key's current binding, shown in its row.
        tap("M")
        assertTrue("Drücke eine Taste" in shown)
        // ESC while capturing cancels the capture; it neither binds ESC nor closes the screen.
        l.press("ESCAPE")
        assertTrue(l.client.field_1755 is SettingsScreen && "Drücke eine Taste" !in shown)
        tap("M")
        l.press("O")
        // The next key pressed becomes the binding.
        assertEquals(GLFW.GLFW_KEY_O, KeyBindingHelper.getBoundKeyOf(mapKey).method_1444())
        l.press("ESCAPE")
        l.press("O")
        // The new binding works in the game, so the change reaches the live keys.
        assertTrue(l.client.field_1755 is MapScreen, "the new key opens the map")
        l.press("ESCAPE")
        settings("4Blocks Tasten")
        // Button 1, a right click, on the row restores the default.
        tap("O", 1)
        assertTrue(mapKey.method_1427())
    }

    @Test
    fun `the voice tab switches the mode and binds a voice key from the keyboard or a mouse button, and a right click unbinds it`() {
        settings("Voice-Chat")
        // Modus switches away from push-to-talk, which `restore` sets before each test.
        tap("Modus")
        assertFalse(VoiceConfig.pushToTalk)
        tap("Nicht belegt")
        l.press("B")
        // A keyboard key binds with the mouse flag false.
        assertEquals(GLFW.GLFW_KEY_B to false, VoiceConfig.deafenKey to VoiceConfig.deafenMouse)
        tap("B")
        // While capturing, a click with button 2 anywhere binds that mouse button and sets the
        // mouse flag.
        l.click(5.0, 5.0, 2)
        assertEquals(2 to true, VoiceConfig.deafenKey to VoiceConfig.deafenMouse)
        // A right click on the deafen row, at x 60 short of the open screen's field_22789, unbinds
        // the key back to -1.
        l.frame.ops.last { it.text == "Alles stumm (Deafen)" }.let { l.click(l.client.field_1755!!.field_22789 - 60.0, it.y + 2.0, 1) }
        assertEquals(-1, VoiceConfig.deafenKey)
    }

    @Test
    fun `the crosshair code goes to the clipboard and comes back by import, and a bad clipboard is refused`() {
        settings("Fadenkreuz")
        // The tab is scrolled so the import and export buttons are drawn where `tap` can find
        // them.
        l.command("scroll 400 200 -40")
        val before = CrosshairStore.exportActive()
        // A string that is not a code is put on the clipboard so the import fails.
        l.client.field_1774.method_1455("kaputt")
        tap("⬇  Importieren (aus Zwischenablage)")
        l.command("scroll 400 200 -40")
        // A refused import shows the error and leaves the active crosshair unchanged.
        assertTrue("Ungültiger Code in der Zwischenablage." in shown && CrosshairStore.exportActive() == before)
        tap("\ud83d\udccb  Exportieren (in Zwischenablage)")
        assertEquals(before, l.client.field_1774.method_1460())
        assertTrue("Code: $before" in shown)
        // A click 14 pixels below the Rot label, at the label's x, sets red to 0.
        l.frame.ops.last { it.text == "Rot" }.let { l.click(it.x.toDouble(), it.y + 14.0, 0) }
        assertEquals(0, CrosshairStore.active().r)
        // Importing the exported code brings the earlier value back, so export and import
        // round-trip.
        tap("⬇  Importieren (aus Zwischenablage)")
        assertEquals(before, CrosshairStore.exportActive())
    }

    @Test
    fun `the share code round-trips, decoding clamps out-of-range values and refuses short or foreign codes`() {
        // Builds a share code by hand: CL1 followed by unpadded URL-safe Base64 of a comma list.
        fun code(csv: String) = "CL1" + Base64.getUrlEncoder().withoutPadding().encodeToString(csv.toByteArray())
        val c = CrosshairConfig(style = 2, length = 9, thickness = 3, gap = 4, dot = 1, outline = false, r = 1, g = 2, b = 3, opacity = 50)
        // Spaces around the code are trimmed before decoding.
        assertEquals(c, CrosshairCodec.decode(" " + CrosshairCodec.encode(c) + " "))
        // Each field is clamped in constructor order: style 9 to 3, length 99 to 20, thickness 0
        // to 1, gap 99 to 16, dot 99 to 8, outline 1 to true, red 300 to 255, green -5 to 0, blue
        // 999 to 255, opacity 0 to 5.
        assertEquals(CrosshairConfig(3, 20, 1, 16, 8, true, 255, 0, 255, 5), CrosshairCodec.decode(code("9,99,0,99,99,1,300,-5,999,0")))
        // These are refused: too few fields, a field that is not a number, text that is not
        // Base64, a wrong prefix, and null.
        for (bad in listOf(code("1,2,3"), code("1,2,3,4,5,6,7,8,9,x"), "CL1%%%", CrosshairCodec.encode(c).replace("CL1", "XX1"), null))
            assertNull(CrosshairCodec.decode(bad), "$bad")
    }

    @Test
    fun `without Iris the shader tab only explains and opens the folder, and the bridge reads shaders off`() {
        settings("Shader")
        assertTrue(shown.containsAll(listOf("Es ist kein Shader-Mod installiert.", "Installiere „Iris Shaders“, um Shader nutzen zu können.")))
        assertFalse(shown.any { it == "Shader aktiv" })
        tap("\ud83d\udcc1  Shader-Ordner öffnen")
        // The last path opened, with any trailing slash cut off, must end in shaderpacks.
        assertTrue(class_156.method_668().opened.last().trimEnd('/').endsWith("shaderpacks"))
        // With no shader mod installed, turning shaders on changes nothing: the bridge still
        // reports not installed, disabled, no pack applied and no current pack.
        IrisBridge.setShadersEnabled(true)
        assertFalse(IrisBridge.installed || IrisBridge.shadersEnabled() || IrisBridge.applyPack("x"))
        assertNull(IrisBridge.currentPack())
    }

    @Test
    fun `the key-bind page and the voice page rebind on click and key, ESC unbinds or cancels`() {
        TestHost.session()
        l.client.method_1507(KeybindsScreen(null))
        l.frame()
        // This page shows label and key in one text, so `tap` needs the full string.
        tap("Stadtkarte: M")
        assertTrue("Stadtkarte: » Taste drücken … «" in shown)
        l.press("O")
        assertEquals(GLFW.GLFW_KEY_O, KeyBindingHelper.getBoundKeyOf(mapKey).method_1444())
        tap("Stadtkarte: O")
        // On this page ESC during capture unbinds the key, unlike the settings tab, where ESC
        // cancels.
        l.press("ESCAPE")
        assertEquals(class_3675.field_16237, KeyBindingHelper.getBoundKeyOf(mapKey))
        l.client.method_1507(VoiceSettingsScreen(null))
        l.frame()
        tap("Voice-Stumm-Taste (alles): Nicht belegt")
        // On the voice page ESC cancels the capture and keeps the screen open.
        l.press("ESCAPE")
        assertTrue(l.client.field_1755 is VoiceSettingsScreen && "Voice-Stumm-Taste (alles): Nicht belegt" in shown)
        tap("Voice-Stumm-Taste (alles): Nicht belegt")
        // A right click while capturing binds mouse button 1 and sets the mouse flag.
        l.click(5.0, 5.0, 1)
        assertEquals(1 to true, VoiceConfig.deafenKey to VoiceConfig.deafenMouse)
        l.press("ESCAPE")
        // With no capture running, ESC closes the voice page to the game.
        assertNull(l.client.field_1755)
    }
}
