// Stand-in for Minecraft's LanguageDefinition (intermediary class_1077).
package net.minecraft;

public record class_1077(String region, String name, boolean rightToLeft) {
    public class_2561 method_48303() { return class_2561.method_43470(name + " (" + region + ")"); } // getDisplayText
}
