// Stand-in for Minecraft's VertexConsumer (intermediary class_4588): takes vertex data; nothing is uploaded.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    class_4588 method_22918(Matrix4f matrix, float x, float y, float z); // vertex
    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) { return method_22918(pose.method_23761(), x, y, z); } // vertex
    /**
     * These ignore their values here; Minecraft's consumers record them.
     */
    default class_4588 method_1336(int r, int g, int b, int a) { return this; } // color
    default class_4588 method_39415(int argb) { return this; } // color
    default class_4588 method_22913(float u, float v) { return this; } // texture
    default class_4588 method_22922(int uv) { return this; } // overlay
    default class_4588 method_60803(int light) { return this; } // light
    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) { return this; } // normal
}
