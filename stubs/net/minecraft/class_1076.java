// Stand-in for Minecraft's LanguageManager (intermediary class_1076): the languages offered and the chosen one.
package net.minecraft;

import java.util.SortedMap;
import java.util.TreeMap;

public class class_1076 {
    private final SortedMap<String, class_1077> languages = new TreeMap<>();
    private String language = "en_us";

    /**
     * Two fixed languages; Minecraft loads them from resources.
     */
    public class_1076() {
        languages.put("de_de", new class_1077("Deutschland", "Deutsch", false));
        languages.put("en_us", new class_1077("US", "English", false));
    }

    public SortedMap<String, class_1077> method_4665() { return languages; } // getAllLanguages
    public String method_4669() { return language; } // getLanguage
    public void method_4667(String code) { language = code; } // setLanguage
}
