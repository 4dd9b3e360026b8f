// Stand-in for Minecraft's Identifier (intermediary class_2960): namespace:path.
package net.minecraft;

public record class_2960(String namespace, String path) {
    /**
     * There is no check of the characters here, unlike the game, which throws on an invalid
     * identifier.
     */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); } // of
    public static class_2960 method_60656(String path) { return new class_2960("minecraft", path); } // ofVanilla

    public String method_12832() { return path; } // getPath
    public String method_12836() { return namespace; } // getNamespace

    @Override public String toString() { return namespace + ":" + path; }
}
