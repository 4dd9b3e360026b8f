// Stand-in for Minecraft's SpecialGuiElementRenderer (intermediary class_11239): draws one kind of
// picture-in-picture state into its own target; here its vertices go to the given consumers.
package net.minecraft;

public abstract class class_11239<T extends class_11256> implements AutoCloseable {
    protected final class_4597.class_4598 field_59933; // vertexConsumers

    protected class_11239(class_4597.class_4598 vertexConsumers) { this.field_59933 = vertexConsumers; }

    public abstract Class<T> method_70903(); // getElementClass
    protected abstract String method_70906(); // getName
    protected abstract void method_70905(T state, class_4587 matrices); // render

    /**
     * Ignores guiState and guiScale; no offscreen texture is drawn.
     */
    public void method_70913(T state, class_11246 guiState, int guiScale) { // render
        class_4587 m = new class_4587();
        m.method_46416((state.comp_4122() + state.comp_4124()) / 2f, (state.comp_4123() + state.comp_4125()) / 2f, 0f);
        method_70905(state, m);
    }

    @Override public void close() { }
}
