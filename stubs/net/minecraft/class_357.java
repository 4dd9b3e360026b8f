// Stand-in for Minecraft's SliderWidget (intermediary class_357): a value from 0 to 1 set by clicking,
// dragging or the arrow keys; each change calls applyValue and updateMessage.
package net.minecraft;

public abstract class class_357 extends class_339 {
    public double field_22753; // value

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346(); // updateMessage
    protected abstract void method_25344(); // applyValue

    private void set(double v) {
        double old = field_22753;
        field_22753 = Math.max(0, Math.min(1, v));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) { set((click.comp_4798() - (x + 4)) / (width - 8)); }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        set((click.comp_4798() - (x + 4)) / (width - 8));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 263) { set(field_22753 - 1.0 / (width - 8)); return true; }
        if (input.comp_4795() == 262) { set(field_22753 + 1.0 / (width - 8)); return true; }
        return false;
    }
}
