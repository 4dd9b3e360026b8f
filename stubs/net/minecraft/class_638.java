// Stand-in for Minecraft's ClientWorld (intermediary class_638): the world the client has joined.
package net.minecraft;

public class class_638 extends class_1937 {
    /** Host side: an entity enters the world. */
    public void addEntity(class_1297 e) {
        e.world = this;
        entities.put(e.method_5628(), e);
    }

}
