// Stand-in for Minecraft's Text (intermediary class_2561).
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 {
    String getString();
    class_2583 method_10866(); // getStyle
    List<class_2561> method_10855(); // getSiblings

    static class_5250 method_43470(String s) { return new class_5250(s == null ? "" : s, null); } // literal
    static class_5250 method_43471(String key) { return new class_5250(null, key); } // translatable
    static class_5250 method_43473() { return new class_5250("", null); } // empty

}
