// Stand-in for Minecraft's ChatHud (intermediary class_338): the chat lines received, newest last.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    public final List<class_2561> messages = new ArrayList<>();

    public void method_1812(class_2561 message) { method_44811(message, null, null); } // addMessage
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) { messages.add(message); } // addMessage

    // the way the chat screen was opened
    public enum class_11732 {
        field_62005; // COMMAND: the command key
    }
}
