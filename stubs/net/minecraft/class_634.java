// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): chat lines and commands go to
// the server, played by the host.
package net.minecraft;

import java.util.function.Consumer;

public class class_634 {
    private final Consumer<String> server;

    public class_634(Consumer<String> server) { this.server = server; }

    public void method_45729(String message) { server.accept("chat " + message); } // sendChatMessage
    public void method_45730(String command) { server.accept("command " + command); } // sendChatCommand
}
