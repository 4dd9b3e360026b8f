// Stand-in for Fabric API's SpecialGuiElementRegistry: factories of picture-in-picture renderers, which the
// game's GUI renderer creates and hands the special elements of their state type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_11239;
import net.minecraft.class_310;
import net.minecraft.class_4597;

public final class SpecialGuiElementRegistry {
    private static final List<Factory> factories = new ArrayList<>();

    public static void register(Factory factory) { factories.add(factory); }

    /** Host side: one renderer per registered factory. */
    public static List<class_11239<?>> createAll(class_4597.class_4598 vertexConsumers) {
        List<class_11239<?>> l = new ArrayList<>();
        Context ctx = new Context() {
            public class_310 client() { return class_310.method_1551(); }
            public class_4597.class_4598 vertexConsumers() { return vertexConsumers; }
        };
        for (Factory f : factories) l.add(f.createSpecialRenderer(ctx));
        return l;
    }

    public interface Factory {
        class_11239<?> createSpecialRenderer(Context context);
    }

    public interface Context {
        class_310 client();
        class_4597.class_4598 vertexConsumers();
    }
}
