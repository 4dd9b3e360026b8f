// Stand-in for Minecraft's MutableText (intermediary class_5250): a literal or translated string with a style
// and appended siblings. Translations come from the en_us lang files on the classpath: the mod's, and the few
// of the game's own that the mod names (stubs/assets/minecraft/lang).
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_5250 implements class_2561 {
    private static Map<String, String> lang;
    private final String literal;
    private final String key;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key) { this.literal = literal; this.key = key; }

    private static synchronized String translate(String key) {
        if (lang == null) {
            lang = new HashMap<>();
            try {
                for (String ns : new String[]{"minecraft", "mrp_phone"}) for (Enumeration<URL> urls = class_5250.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json"); urls.hasMoreElements(); ) {
                    try (InputStreamReader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (String k : o.keySet()) lang.put(k, o.get(k).getAsString());
                    }
                }
            } catch (Exception ignored) { }
        }
        // A key with no entry comes back as it stands, as in Minecraft, but the table is filled
        // once from en_us only, whatever language is selected.
        return lang.getOrDefault(key, key);
    }

    private String own() { return literal != null ? literal : translate(key); }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(own());
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }

    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; } // append
    /**
     * Only the formatting's colour is applied; Minecraft's formatted also sets bold, italic and
     * the other modifiers.
     */
    public class_5250 method_27692(class_124 f) { style = style.method_27703(new class_5251(f.color)); return this; } // formatted
    public class_5250 method_27696(class_2583 s) { style = style.method_27702(s); return this; } // fillStyle

    @Override
    public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parent) {
        class_2583 mine = style.method_27702(parent);
        Optional<T> r = visitor.accept(mine, own());
        if (r.isPresent()) return r;
        for (class_2561 s : siblings) {
            r = s.method_27658(visitor, mine);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public String toString() { return getString(); }
}
