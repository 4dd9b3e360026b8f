// Stand-in for Minecraft's ProjectionMatrix2 (intermediary class_11278): an orthographic projection for a
// GUI-sized target (no GPU buffer here).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class class_11278 implements AutoCloseable {
    public final String name;
    public final float near, far;
    public float width, height;

    /**
     * invertY is ignored here.
     */
    public class_11278(String name, float near, float far, boolean invertY) {
        this.name = name;
        this.near = near;
        this.far = far;
    }

    public GpuBufferSlice method_71092(float width, float height) { // set
        this.width = width;
        this.height = height;
        return new GpuBufferSlice();
    }

    @Override public void close() { }
}
