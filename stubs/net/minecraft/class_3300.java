// Stand-in for Minecraft's ResourceManager (intermediary class_3300): assets/<namespace>/<path> on the classpath.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public interface class_3300 extends class_5912 {
    class_3300 CLASSPATH = id -> {
        URL url = class_3300.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return Optional.ofNullable(url).map(class_3298::new);
    };
}
