// Stand-in for Fabric API's PacketSender: handed to the connection listeners, which send nothing through it.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Unlike Fabric's PacketSender, this declares no methods.
 */
public interface PacketSender {
    PacketSender CLIENT = new PacketSender() { };
}
