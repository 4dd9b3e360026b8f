// Stand-in for Minecraft's EntityRenderDispatcher (intermediary class_898): the renderer for each entity.
package net.minecraft;

public class class_898 {
    public final class_1007 playerRenderer = new class_1007();
    private final class_8138.class_8140 itemDisplayRenderer = new class_8138.class_8140();

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T, ?> method_3953(T entity) { // getRenderer
        if (entity instanceof class_742) return (class_897<? super T, ?>) (Object) playerRenderer;
        if (entity instanceof class_8113.class_8122) return (class_897<? super T, ?>) (Object) itemDisplayRenderer;
        // Any other entity gets null here; Minecraft has a renderer for every entity type.
        return null;
    }
}
