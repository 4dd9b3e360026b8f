/*
 * Supplies an option's display text by passing its current value through
 * SettingsScreen.valueLabel.
 */
package gg.renlenia.phone.ui

import net.minecraft.class_7172

class SettingsScreenEnumRowLabel<T>(
    private val screen: SettingsScreen,
    private val o: class_7172<T>
) : () -> String {
    override fun invoke(): String = screen.valueLabel(o.method_41753())
}
