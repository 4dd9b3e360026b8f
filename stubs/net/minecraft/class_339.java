// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a widget with a box, a message and a
// focus; a left click inside an active, visible widget calls onClick.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021 {
    protected int x, y, width, height;
    private class_2561 message;
    private boolean focused;
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public void method_25355(class_2561 message) { this.message = message; } // setMessage
    public class_2561 method_25369() { return message; } // getMessage
    public void method_25358(int width) { this.width = width; } // setWidth
    @Override public void method_46421(int x) { this.x = x; }
    @Override public void method_46419(int y) { this.y = y; }
    @Override public int method_46426() { return x; }
    @Override public int method_46427() { return y; }
    @Override public int method_25368() { return width; }
    @Override public int method_25364() { return height; }
    @Override public void method_25365(boolean focused) { this.focused = focused; }
    @Override public boolean method_25370() { return focused; }

    @Override
    public boolean method_25405(double mx, double my) { // isMouseOver
        // Only visibility is checked here; Minecraft's isMouseOver also needs the widget to be
        // active.
        return field_22764 && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!field_22763 || !field_22764 || click.method_74245() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) return false;
        // Unlike Minecraft, which plays the button click sound before onClick, this stub plays no
        // sound.
        method_25348(click, doubled);
        return true;
    }

    public void method_25348(class_11909 click, boolean doubled) { } // onClick

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) method_48579(context, mouseX, mouseY, delta);
    }

    /**
     * Minecraft leaves renderWidget abstract; this stub draws a grey box, darker when inactive,
     * with the message centred on it.
     */
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) { // renderWidget
        context.method_25294(x, y, x + width, y + height, field_22763 ? 0xFF505050 : 0xFF303030);
        if (message != null) context.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
