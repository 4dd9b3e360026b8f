// Stand-in for Fabric API's PacketSender: sends payloads back over the connection.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_8710;

public interface PacketSender {
    PacketSender CLIENT = ClientPlayNetworking::send;

    void sendPacket(class_8710 payload);
}
