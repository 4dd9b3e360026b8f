// Stand-in for Minecraft's CreativeInventoryScreen (intermediary class_481): the selected tab.
package net.minecraft;

public class class_481 extends class_465<class_1723> {
    public static class_1761 field_2896 = class_7706.INVENTORY; // selectedTab

    public class_481(class_746 player) { super(player.field_7498, player.method_31548(), class_2561.method_43473()); }

    public void method_2466(class_1761 group) { field_2896 = group; } // setSelectedTab

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) { }
}
