// Stand-in for Minecraft's VoxelShape (intermediary class_265): here one box.
package net.minecraft;

public record class_265(class_238 box) {
}
