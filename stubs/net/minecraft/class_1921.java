// Stand-in for Minecraft's RenderLayer (intermediary class_1921): a named way of drawing, with its texture.
package net.minecraft;

public record class_1921(String name, class_2960 texture) {
    public static class_1921 method_23576(class_2960 tex) { return new class_1921("entity_cutout", tex); } // getEntityCutout
    public static class_1921 method_23578(class_2960 tex) { return new class_1921("entity_cutout_no_cull", tex); } // getEntityCutoutNoCull
    public static class_1921 method_42600(class_2960 tex) { return new class_1921("entity_translucent_emissive", tex); } // getEntityTranslucentEmissive
    public static class_1921 method_49042() { return new class_1921("debug_quads", null); } // getDebugQuads
}
