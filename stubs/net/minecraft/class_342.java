// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): one line of editable text with a cursor,
// a length limit, an optional filter and a change listener.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int cursor;
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private class_2561 placeholder;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = s -> true;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) { // setText
        if (!textPredicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        changed();
    }

    public String method_1882() { return text; } // getText
    public void method_1880(int maxLength) { // setMaxLength
        this.maxLength = maxLength;
        if (text.length() > maxLength) { text = text.substring(0, maxLength); changed(); }
        cursor = Math.min(cursor, text.length());
    }
    public void method_1863(Consumer<String> listener) { changedListener = listener; } // setChangedListener
    public void method_1890(Predicate<String> predicate) { textPredicate = predicate; } // setTextPredicate
    /**
     * Only the cursor moves, and the shift argument is ignored, since this stub has no selection;
     * in Minecraft, shift extends the selection to the end.
     */
    public void method_1872(boolean shift) { cursor = text.length(); } // setCursorToEnd
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; } // setPlaceholder
    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; } // setDrawsBackground

    private void changed() { if (changedListener != null) changedListener.accept(text); }

    private void replace(int from, int to, String with) {
        String next = text.substring(0, from) + with + text.substring(to);
        if (next.length() > maxLength || !textPredicate.test(next)) return;
        text = next;
        cursor = from + with.length();
        changed();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!field_22764 || !method_25405(click.comp_4798(), click.comp_4799())) return false;
        // Unlike Minecraft, which puts the cursor at the clicked character, this stub always puts
        // it at the end of the text. It also does not check whether the field is active.
        cursor = text.length();
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!field_22763 || !method_25370() || !input.method_74227()) return false;
        replace(cursor, cursor, input.method_74226());
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22763 || !method_25370()) return false;
        switch (input.comp_4795()) {
            case 259 -> { if (cursor > 0) replace(cursor - 1, cursor, ""); } // backspace
            case 261 -> { if (cursor < text.length()) replace(cursor, cursor + 1, ""); } // delete
            case 263 -> cursor = Math.max(0, cursor - 1); // left
            case 262 -> cursor = Math.min(text.length(), cursor + 1); // right
            case 268 -> cursor = 0; // home
            case 269 -> cursor = text.length(); // end
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        if (drawsBackground) context.method_25294(x, y, x + width, y + height, 0xFF000000);
        int ty = y + (height - 8) / 2, tx = x + (drawsBackground ? 4 : 0);
        if (text.isEmpty() && placeholder != null && !method_25370()) context.method_51439(textRenderer, placeholder, tx, ty, 0xFF707070, false);
        else context.method_51433(textRenderer, text, tx, ty, 0xFFE0E0E0, false);
    }
}
