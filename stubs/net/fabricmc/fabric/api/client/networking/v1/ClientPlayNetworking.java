// Stand-in for Fabric API's ClientPlayNetworking. The connection is played by the host: the launcher sets
// `server` (it receives each payload the client sends, encoded through the registered codec) and the
// channels the server has registered, and hands the server's payloads to `receive`.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> receivers = new HashMap<>();
    /** Channels the connected server has registered; empty while not connected. */
    public static final Set<class_2960> serverChannels = new HashSet<>();
    /** The server end of the connection: channel id and the encoded payload. */
    public static BiConsumer<class_2960, byte[]> server = (id, bytes) -> { };

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(type.comp_2242(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) { return serverChannels.contains(type.comp_2242()); }

    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        if (!serverChannels.contains(id)) throw new IllegalStateException("Cannot send " + id + ": the server has not registered it");
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        class_2540 buf = new class_2540();
        codec.method_56425(buf, payload);
        server.accept(id, buf.readAll());
    }

    /** Host side: a payload from the server, decoded and handed to its receiver as the network thread does. */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_2960 id, byte[] bytes) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) receivers.get(id);
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id);
        if (handler == null || codec == null) return false;
        class_8710 payload = codec.method_56426(new class_2540(bytes));
        class_310 mc = class_310.method_1551();
        handler.receive(payload, new Context() {
            public class_310 client() { return mc; }
            public class_746 player() { return mc.field_1724; }
            public PacketSender responseSender() { return PacketSender.CLIENT; }
        });
        return true;
    }

    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    public interface Context {
        class_310 client();
        class_746 player();
        PacketSender responseSender();
    }
}
