// Stand-in for Minecraft's RaycastContext (intermediary class_3959): a segment to trace through the blocks.
package net.minecraft;

public record class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
    // ShapeType
    public enum class_3960 {
        field_17558, // COLLIDER
        field_23142; // VISUAL
    }

    // FluidHandling
    public enum class_242 {
        /**
         * Minecraft also has SOURCE_ONLY, ANY and WATER handling.
         */
        field_1348; // NONE
    }
}
