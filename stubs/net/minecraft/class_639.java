// Stand-in for Minecraft's ServerAddress (intermediary class_639).
package net.minecraft;

public record class_639(String host, int port) {
    public static class_639 method_2950(String address) { // parse
        int i = address.lastIndexOf(':');
        // A port that is not a number throws here; Minecraft's parse gives an invalid address
        // instead.
        return i < 0 ? new class_639(address, 25565) : new class_639(address.substring(0, i), Integer.parseInt(address.substring(i + 1)));
    }
}
