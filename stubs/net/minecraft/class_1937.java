// Stand-in for Minecraft's World (intermediary class_1937). The world is flat: stone below y 63, grass at 63,
// air from 64 up; every chunk is loaded. It holds its entities and counts its time in ticks.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class class_1937 implements class_4538, class_1924 {
    public static final int GROUND = 64;
    protected final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    public long time;

    public class_1297 method_8469(int id) { return entities.get(id); } // getEntityById
    public long method_8510() { return time; } // getTime

    @Override
    public List<? extends class_1657> method_18456() { // getPlayers
        List<class_1657> l = new ArrayList<>();
        for (class_1297 e : entities.values()) if (e instanceof class_1657 p) l.add(p);
        return l;
    }

    @Override public int method_31607() { return -64; }
    @Override public boolean method_8393(int chunkX, int chunkZ) { return true; }
    @Override public int method_8624(class_2902.class_2903 heightmap, int x, int z) { return GROUND; }
    @Override public boolean method_8311(class_2338 pos) { return pos.method_10264() >= GROUND; }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int y = pos.method_10264();
        return y >= GROUND ? class_2680.AIR : y == GROUND - 1 ? class_2680.GRASS : class_2680.STONE;
    }

    /** Traces the segment: it hits the ground unless both ends are in the open air above it. */
    @Override
    public class_3965 method_17742(class_3959 c) {
        return new class_3965(c.start().field_1351 >= GROUND && c.end().field_1351 >= GROUND);
    }
}
