// Stand-in for Fabric API's ClientPlayConnectionEvents.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Fabric also has an INIT event; this stub offers only JOIN and DISCONNECT.
 */
public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(l -> (h, s, c) -> { for (Join e : l) e.onPlayReady(h, s, c); });
    public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, c) -> { for (Disconnect e : l) e.onPlayDisconnect(h, c); });

    public interface Join { void onPlayReady(class_634 handler, PacketSender sender, class_310 client); }
    public interface Disconnect { void onPlayDisconnect(class_634 handler, class_310 client); }
}
