// Stand-in for Minecraft's MatrixStack (intermediary class_4587).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new Matrix4f())); }

    public void method_22903() { class_4665 e = stack.peek(); stack.push(new class_4665(new Matrix4f(e.position))); } // push
    public void method_22909() { stack.pop(); } // pop
    public class_4665 method_23760() { return stack.peek(); } // peek
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); } // translate
    public void method_46416(float x, float y, float z) { stack.peek().position.translate(x, y, z); } // translate
    public void method_22905(float x, float y, float z) { stack.peek().position.scale(x, y, z); } // scale
    public void method_22907(Quaternionf q) { stack.peek().position.rotate(q); } // multiply
    public void method_34425(Matrix4f m) { stack.peek().position.mul(m); } // multiplyPositionMatrix

    // Entry
    public static class class_4665 {
        /**
         * Only a position matrix is kept; Minecraft's entry also holds a normal matrix that
         * scaling and rotating update.
         */
        final Matrix4f position;

        class_4665(Matrix4f position) { this.position = position; }

        public Matrix4f method_23761() { return position; } // getPositionMatrix
    }
}
