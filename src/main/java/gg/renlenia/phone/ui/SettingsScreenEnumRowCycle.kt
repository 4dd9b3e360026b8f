/*
 * Steps an option through its value list; a current value not in the list counts as index 0.
 */
package gg.renlenia.phone.ui

import net.minecraft.class_7172

/** Zyklischer Wechsel über die Wert-Liste. */
class SettingsScreenEnumRowCycle<T>(
    private val vals: List<T>,
    private val o: class_7172<T>
) : (Int) -> Unit {
    override fun invoke(dir: Int) {
        val idx = vals.indexOf(o.method_41753()).let { if (it < 0) 0 else it }
        // The double modulo wraps negative steps: idx 0, dir -1 and size 3 give index 2.
        o.method_41748(vals[((idx + dir) % vals.size + vals.size) % vals.size])
    }
}
