// Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 method_73477(class_1921 layer); // getBuffer

    // Immediate: counts the vertices each layer was given
    class class_4598 implements class_4597 {
        public final Map<class_1921, Integer> vertices = new LinkedHashMap<>();

        @Override
        public class_4588 method_73477(class_1921 layer) {
            return new class_4588() {
                public class_4588 method_22918(org.joml.Matrix4f m, float x, float y, float z) {
                    vertices.merge(layer, 1, Integer::sum);
                    return this;
                }
            };
        }
    }
}
