// Stand-in for Minecraft's SkinTextures (intermediary class_8685).
package net.minecraft;

public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 cape, class_12079.class_12081 elytra, class_7920 model) {
    public static final class_8685 DEFAULT = new class_8685(new class_12079.class_12080(class_2960.method_60656("entity/player/wide/steve"), "minecraft"), null, null, class_7920.field_41122);

    public static class_8685 method_74884(class_12079.class_12081 body, class_12079.class_12081 cape, class_12079.class_12081 elytra, class_7920 model) { // create
        return new class_8685(body, cape, elytra, model);
    }
}
