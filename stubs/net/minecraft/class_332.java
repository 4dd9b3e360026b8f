// Stand-in for Minecraft's DrawContext (intermediary class_332). Nothing is rasterised: each fill, gradient,
// text, texture and item is recorded with its screen position (after the matrix stack and inside the scissor),
// so a run can list what a screen or the HUD drew. Text whose colour has alpha 0 is not drawn, as in the game.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    public record Op(String kind, int x, int y, int x2, int y2, int color, String text) { }

    public final List<Op> ops = new ArrayList<>();
    public final class_11246 field_59826 = new class_11246(); // state
    private final class_310 client;
    private final int width, height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public class_332(class_310 client, int width, int height) {
        this.client = client;
        this.width = width;
        this.height = height;
    }

    public Matrix3x2fStack method_51448() { return matrices; } // getMatrices
    public int method_51421() { return width; } // getScaledWindowWidth
    public int method_51443() { return height; } // getScaledWindowHeight

    public void method_44379(int x1, int y1, int x2, int y2) { // enableScissor
        Vector2f a = matrices.transformPosition(new Vector2f(x1, y1)), b = matrices.transformPosition(new Vector2f(x2, y2));
        int[] r = {(int) a.x, (int) a.y, (int) b.x, (int) b.y};
        int[] outer = scissors.peek();
        if (outer != null) r = new int[]{Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        scissors.push(r);
    }

    public void method_44380() { scissors.pop(); } // disableScissor

    private void record(String kind, float x1, float y1, float x2, float y2, int color, String text) {
        Vector2f a = matrices.transformPosition(new Vector2f(x1, y1)), b = matrices.transformPosition(new Vector2f(x2, y2));
        int[] s = scissors.peek();
        if (s != null && (a.x >= s[2] || a.y >= s[3] || b.x <= s[0] || b.y <= s[1])) return;
        ops.add(new Op(kind, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, text));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) { // fill
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null);
    }

    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) { // fillGradient
        // The bottom colour is dropped; the game blends from top to bottom.
        record("gradient", x1, y1, x2, y2, top, null);
    }

    private void text(class_327 tr, String s, int x, int y, int color) {
        if ((color >>> 24) == 0 || s.isEmpty()) return;
        record("text", x, y, x + tr.method_1727(s), y + tr.field_2000, color, class_327.plain(s));
    }

    /**
     * The shadow flag is ignored; the game draws a darker copy one pixel down and right.
     */
    public void method_51433(class_327 tr, String s, int x, int y, int color, boolean shadow) { text(tr, s, x, y, color); } // drawText
    public void method_51439(class_327 tr, class_2561 t, int x, int y, int color, boolean shadow) { text(tr, t.getString(), x, y, color); } // drawText
    public void method_51430(class_327 tr, class_5481 t, int x, int y, int color, boolean shadow) { text(tr, t.string(), x, y, color); } // drawText


    public void method_25300(class_327 tr, String s, int cx, int y, int color) { text(tr, s, cx - tr.method_1727(s) / 2, y, color); } // drawCenteredTextWithShadow
    public void method_27534(class_327 tr, class_2561 t, int cx, int y, int color) { // drawCenteredTextWithShadow
        String s = t.getString();
        text(tr, s, cx - tr.method_1727(s) / 2, y, color);
    }

    public void method_25302(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th) { // drawTexture
        record("texture", x, y, x + w, y + h, -1, String.valueOf(id));
    }

    public void method_51427(class_1799 stack, int x, int y) { // drawItem
        record("item", x, y, x + 16, y + 16, -1, String.valueOf(stack));
    }

    /** An entity drawn into a box of the GUI (the inventory's player view). */
    public void entity(int x1, int y1, int x2, int y2, class_1309 entity) {
        record("entity", x1, y1, x2, y2, -1, entity.method_5477().getString());
    }

    /**
     * Draws nothing; the game shows the style's hover tooltip here.
     */
    public void method_51441(class_327 tr, class_2583 style, int x, int y) { } // drawHoverEvent
}
