// Stand-in for Minecraft's DisplayEntity (intermediary class_8113): an entity that only shows an item or a
// text, with a transformation.
package net.minecraft;

import org.joml.Vector3f;

public class class_8113 extends class_1297 {
    public class_4590 transformation = new class_4590(new Vector3f());

    public class_8113(class_1937 world) { super(world); }

    public class_8229 method_49777() { // getRenderState
        class_4590 t = transformation;
        return new class_8229(delta -> t);
    }

    // RenderState
    public record class_8229(class_8118<class_4590> comp_1328) { }

    // AbstractInterpolator
    public interface class_8118<T> {
        T method_48888(float delta); // interpolate
    }

    // ItemDisplayEntity
    public static class class_8122 extends class_8113 {
        public class_8122(class_1937 world) { super(world); }
    }

    // TextDisplayEntity
    public static class class_8123 extends class_8113 {
        public class_2561 text = class_2561.method_43473();

        public class_8123(class_1937 world) { super(world); }

        public class_8230 method_49784() { return new class_8230(text); } // getData

        // Data
        public record class_8230(class_2561 comp_1334) { }
    }
}
