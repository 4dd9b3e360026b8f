// Stand-in for Minecraft's InventoryScreen (intermediary class_490): the game's own inventory screen.
package net.minecraft;

public class class_490 extends class_465<class_1723> {
    public class_490(class_1657 player) { super(player.field_7498, player.method_31548(), class_2561.method_43471("container.crafting")); }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        context.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFFC6C6C6);
    }

    /**
     * Ignores size, scale and mouse; Minecraft's version turns the entity toward the mouse and
     * draws it at that size.
     */
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale, float mouseX, float mouseY, class_1309 entity) { // drawEntity
        context.entity(x1, y1, x2, y2, entity);
    }

    public static void method_48472(class_332 context, int x1, int y1, int x2, int y2, float size, org.joml.Vector3f translation,
                                    org.joml.Quaternionf rotation, org.joml.Quaternionf cameraRotation, class_1309 entity) { // drawEntity
        context.entity(x1, y1, x2, y2, entity);
    }
}
