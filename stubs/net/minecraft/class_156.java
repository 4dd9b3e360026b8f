// Stand-in for Minecraft's Util (intermediary class_156). Nothing is opened on this machine: each request to
// open a link or folder is remembered.
package net.minecraft;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class class_156 {
    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; } // getOperatingSystem

    // OperatingSystem
    public static class class_158 {
        public final List<String> opened = new ArrayList<>();

        public void method_670(String url) { opened.add(url); } // open
        public void method_673(URI uri) { opened.add(uri.toString()); } // open
    }
}
