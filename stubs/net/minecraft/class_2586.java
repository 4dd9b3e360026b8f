// Stand-in for Minecraft's BlockEntity (intermediary class_2586).
package net.minecraft;

public class class_2586 {
    // ComponentsAccess: reads data components
    public interface class_9473 {
        <T> T method_58694(class_9331<T> type); // get
    }
}
