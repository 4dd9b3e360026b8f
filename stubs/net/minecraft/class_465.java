// Stand-in for Minecraft's HandledScreen (intermediary class_465): a container screen centred in the window;
// draws its background (with the screen background), then each slot and its foreground; the slot under the
// mouse is the focused slot.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    public int field_2792 = 176, field_2779 = 166; // backgroundWidth, backgroundHeight
    public int field_2776, field_2800; // x, y
    public final T field_2797; // handler
    public class_1735 field_2787; // focusedSlot

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY); // drawBackground
    /**
     * Draws nothing here; Minecraft draws the title and inventory label.
     */
    protected void method_2388(class_332 context, int mouseX, int mouseY) { } // drawForeground

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { // renderBackground
        method_2389(context, delta, mouseX, mouseY);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        field_2787 = null;
        for (class_1735 s : field_2797.field_7761) {
            method_2385(context, s);
            if (method_2378(s.field_7873, s.field_7872, 16, 16, mouseX, mouseY)) field_2787 = s;
        }
        method_2388(context, mouseX, mouseY);
    }

    protected void method_2385(class_332 context, class_1735 slot) { // drawSlot
        class_1799 stack = slot.method_7677();
        if (!stack.method_7960()) context.method_51427(stack, field_2776 + slot.field_7873, field_2800 + slot.field_7872);
    }

    protected void method_2380(class_332 context, int mouseX, int mouseY) { // drawMouseoverTooltip
        // Only the name is drawn; Minecraft draws the full tooltip.
        if (field_2787 != null && field_2787.method_7681())
            context.method_51439(field_22793, field_2787.method_7677().method_7964(), mouseX + 12, mouseY - 12, -1, true);
    }

    protected boolean method_2378(int x, int y, int width, int height, double px, double py) { // isPointWithinBounds
        px -= field_2776;
        py -= field_2800;
        return px >= x - 1 && px < x + width + 1 && py >= y - 1 && py < y + height + 1;
    }

    @Override public boolean method_25421() { return false; }
}
