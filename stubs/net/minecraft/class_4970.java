// Stand-in for Minecraft's AbstractBlock (intermediary class_4970).
package net.minecraft;

public class class_4970 {
    // AbstractBlockState: the block, its map colour and how it renders
    public static class class_4971 {
        private final class_2248 block;
        private final class_3620 mapColor;

        protected class_4971(class_2248 block, class_3620 mapColor) { this.block = block; this.mapColor = mapColor; }

        public class_2248 method_26204() { return block; } // getBlock
        public class_3620 method_26205(class_1922 world, class_2338 pos) { return mapColor; } // getMapColor
        public boolean method_26215() { return mapColor == class_3620.field_16008; } // isAir
        public class_2464 method_26217() { return method_26215() ? class_2464.field_11455 : class_2464.MODEL; } // getRenderType
        /**
         * Always empty here; Minecraft gives the block's fluid.
         */
        public class_3610 method_26227() { return new class_3610(true); } // getFluidState
    }
}
