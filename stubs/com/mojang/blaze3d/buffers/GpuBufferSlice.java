// Stand-in for Minecraft's GpuBufferSlice: no GPU here, a slice names nothing.
package com.mojang.blaze3d.buffers;

public final class GpuBufferSlice {
}
