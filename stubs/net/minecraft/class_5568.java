// Stand-in for Minecraft's EntityLike (intermediary class_5568).
package net.minecraft;

import java.util.UUID;

public interface class_5568 {
    int method_5628(); // getId
    UUID method_5667(); // getUuid
    class_2338 method_24515(); // getBlockPos
}
