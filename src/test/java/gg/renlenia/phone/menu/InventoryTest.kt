/*
 * Checks the inventory that replaces the game's screen on E. The state message supplies carry
 * weight, capacity, hunger and thirst, and each stack carries its own weight in custom data. The
 * carry upgrade needs two clicks on the same button before carry.upgrade goes out. Creative mode
 * keeps the game's screen.
 */
package gg.renlenia.phone.menu

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.ui.CustomInventoryScreen
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2487
import net.minecraft.class_490
import net.minecraft.class_9279
import net.minecraft.class_9334
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The inventory (E): the mod's screen in place of the game's, its stats and weights, and the two-click carry upgrade. */
class InventoryTest {

    /**
     * Clicks 2 px inside the last drawn text that matches exactly.
     */
    private fun tap(text: String) =
        TestHost.launcher.frame.ops.last { it.kind == "text" && it.text == text }.let { TestHost.launcher.click(it.x + 2.0, it.y + 2.0, 0) }

    @Test
    fun `the game's inventory opens as the mod's, with the items given, the server's stats, item weights and the backpack row`() {
        // hunger 10 and thirst 15 are expected as 50% and 75%, i.e. out of 20. carryKg 12.5 rounds
        // to the 13 in 13/40 kg.
        val l = TestHost.session("""{"t":"state","carryKg":12.5,"carryCap":40,"hunger":10,"thirst":15}""")
        val inv = l.client.field_1724!!.method_31548()
        // The weight per item sits under PublicBukkitValues, at key mrp:carry_weight_kg.
        val nbt = class_2487().apply { values["PublicBukkitValues"] = class_2487().apply { values["mrp:carry_weight_kg"] = 1.25 } }
        // Two paper items at 1.25 kg each give the 2.5 kg label.
        inv.method_5447(0, class_1799(class_1802.field_8407, 2).apply { method_57379(class_9334.field_49628, class_9279(nbt)) })
        l.command("give stone 3")
        l.press("E")
        assertTrue(l.client.field_1755 is CustomInventoryScreen)
        assertTrue(l.frame.ops.filter { it.kind == "item" }.map { it.text }.containsAll(listOf("2 minecraft:paper", "3 minecraft:stone")))
        val shown = l.texts(false)
        assertTrue(shown.containsAll(listOf("HUNGER", "50%", "DURST", "75%", "RUCKSACK", "13/40 kg", "＋ ERWEITERN")))
        // The stone stack has no weight entry and gets no label.
        assertEquals(listOf("2.5 kg"), shown.filter { it.endsWith(" kg") && it != "13/40 kg" }, "only the stack with a weight is labelled")
        l.press("ESCAPE")
        // Empties slots 0 and 1 again before the creative check.
        inv.method_5447(0, class_1799.field_8037); inv.method_5447(1, class_1799.field_8037)
        l.client.field_1724!!.creative = true
        l.client.method_1507(class_490(l.client.field_1724!!))
        assertFalse(l.client.field_1755 is CustomInventoryScreen, "creative keeps the game's screen")
        l.client.field_1724!!.creative = false
        l.client.method_1507(null)
    }

    @Test
    fun `the carry upgrade is armed by a first click, sent by a second, disarmed by a click elsewhere, and absent without a capacity`() {
        // Even at 41 kg over a 40 kg cap, the upgrade button is offered.
        val l = TestHost.session("""{"t":"state","carryKg":41,"carryCap":40}""")
        l.press("E")
        tap("＋ ERWEITERN")
        assertTrue("BESTÄTIGEN: +5 kg" in l.texts(false) && TestHost.sent("carry.upgrade").isEmpty())
        tap("BESTÄTIGEN: +5 kg")
        assertEquals(1, TestHost.sent("carry.upgrade").size)
        tap("＋ ERWEITERN")
        // A click in the corner disarms the button. The next tap only arms it again, so the count
        // stays at 1.
        l.click(5.0, 5.0, 0)
        tap("＋ ERWEITERN")
        assertEquals(1, TestHost.sent("carry.upgrade").size)
        l.press("ESCAPE")
        // carryCap 0 removes the backpack row and its button.
        l.server("""{"t":"state","carryCap":0}""")
        l.press("E")
        assertFalse(l.texts(false).any { it.startsWith("RUCKSACK") || it.startsWith("＋") })
        l.press("ESCAPE")
    }
}
