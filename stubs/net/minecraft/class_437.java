// Stand-in for Minecraft's Screen (intermediary class_437): keeps its size, children and widgets, draws its
// widgets, hands input to them, closes on Escape.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 implements class_4069, class_4068 {
    public final class_2561 field_22785; // title
    public class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    public class_327 field_22793; // textRenderer
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** Called by the client when the screen is shown or resized. */
    public final void method_25423(class_310 client, int width, int height) { // init
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_37067();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() { } // init
    public void method_25410(class_310 client, int width, int height) { method_25423(client, width, height); } // resize
    public void method_25393() { } // tick
    public void method_25432() { } // removed
    public boolean method_25421() { return true; } // shouldPause
    public boolean method_25422() { return true; } // shouldCloseOnEsc
    public void method_25419() { field_22787.method_1507(null); } // close

    /**
     * Draws nothing in this stub, whereas Minecraft's Screen draws a background behind its widgets
     * here.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { } // renderBackground

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        for (class_4068 d : List.copyOf(drawables)) d.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Only Escape is handled before the focused child gets the key; Minecraft's Screen also moves
     * focus with Tab and the arrow keys.
     */
    @Override
    public boolean method_25404(class_11908 input) { // keyPressed
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return class_4069.super.method_25404(input);
    }

    /**
     * Always false in this stub; Minecraft's Screen acts on the style's click event, such as
     * opening a link or running a command.
     */
    public boolean method_25430(class_2583 style) { return false; } // handleTextClick

    protected <T extends class_364> T method_37063(T child) { // addDrawableChild
        if (child instanceof class_4068 d) drawables.add(d);
        children.add(child);
        return child;
    }

    protected void method_37066(class_364 child) { // remove
        children.remove(child);
        drawables.remove(child);
        if (focused == child) focused = null;
    }

    protected void method_37067() { // clearChildren
        children.clear();
        drawables.clear();
        focused = null;
    }

    protected void method_48265(class_364 element) { method_25395(element); } // setInitialFocus

    @Override public List<? extends class_364> method_25396() { return children; } // children
    @Override public class_364 method_25399() { return focused; } // getFocused

    @Override
    public void method_25395(class_364 element) { // setFocused
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    /** The buttons and other clickable widgets, as a live list (what Fabric's Screens.getButtons gives). */
    public List<class_339> screenButtons() {
        return new AbstractList<>() {
            private List<class_339> now() {
                List<class_339> l = new ArrayList<>();
                for (class_364 c : children) if (c instanceof class_339 w) l.add(w);
                return l;
            }
            public class_339 get(int i) { return now().get(i); }
            public int size() { return now().size(); }
            public void add(int i, class_339 w) { method_37063(w); }
            public class_339 remove(int i) { class_339 w = now().get(i); method_37066(w); return w; }
        };
    }
}
