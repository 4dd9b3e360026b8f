// Stand-in for Minecraft's Style (intermediary class_2583): colour, bold, font and click event of text;
// unset parts fall back to the parent's.
package net.minecraft;

public record class_2583(class_5251 color, Boolean bold, class_11719 font, class_2558 clickEvent) {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null); // EMPTY

    public class_5251 method_10973() { return color; } // getColor
    public boolean method_10984() { return bold == Boolean.TRUE; } // isBold
    public class_2558 method_10970() { return clickEvent; } // getClickEvent
    public class_2583 method_27703(class_5251 c) { return new class_2583(c, bold, font, clickEvent); } // withColor
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, font, clickEvent); } // withBold
    public class_2583 method_27704(class_11719 f) { return new class_2583(color, bold, f, clickEvent); } // withFont

    public class_2583 method_27702(class_2583 parent) { // withParent
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
            font != null ? font : parent.font, clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
