// Stand-in for Minecraft's RenderSystem: no GPU here, it only keeps the projection it is given.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import net.minecraft.class_10366;

public final class RenderSystem {
    private static GpuBufferSlice projection;

    /**
     * The type is dropped here; Minecraft's RenderSystem keeps it with the matrix.
     */
    public static void setProjectionMatrix(GpuBufferSlice matrix, class_10366 type) { projection = matrix; }
}
