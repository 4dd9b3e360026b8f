// Stand-in for the voice server: a small WebSocket relay on loopback speaking the protocol that
// gg.renlenia.phone.voice.VoiceClient expects. A client sends {"type":"auth","token":...}; the token
// the relay was started with gets {"type":"livekit-ws"}, any other gets {"type":"no-voice"} and a close.
// Each opcode-1 (Opus) and opcode-3 (JPEG) frame [op][uuid msb][uuid lsb][seq u16][data] from an
// authenticated client goes unchanged but for the opcode (2 and 4) to every other authenticated client.
// Whenever the set of senders changes, each client gets {"type":"audible","sources":[{"uuid":...}]}
// naming the others it can hear (full gain, no offset, no effect). Other text messages are ignored.
package voicerelay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class VoiceRelay {
    private static Server server;

    private VoiceRelay() {}

    /** Starts the relay on loopback (port 0 picks a free one), replacing a running one; returns its ws URL. */
    public static synchronized String start(int port, String token) throws IOException, InterruptedException {
        stop();
        ServerSocketChannel channel = ServerSocketChannel.open();
        channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = new Server(channel, token);
        server.setDaemon(true);
        server.start();
        return "ws://127.0.0.1:" + channel.socket().getLocalPort() + "/";
    }

    public static synchronized void stop() throws InterruptedException {
        if (server != null) server.stop(1000);
        server = null;
    }

    private static final class Server extends WebSocketServer {
        private final String token;
        /** Authenticated connections and the sender UUID their frames carry ("" before the first frame). */
        private final Map<WebSocket, String> peers = new ConcurrentHashMap<>();

        Server(ServerSocketChannel channel, String token) {
            super(channel);
            this.token = token;
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (peers.remove(conn) != null) sendAudible();
        }

        @Override public void onMessage(WebSocket conn, String message) {
            JsonObject o = JsonParser.parseString(message).getAsJsonObject();
            if (!"auth".equals(o.get("type").getAsString())) return;
            if (token.equals(o.get("token").getAsString())) {
                peers.put(conn, "");
                conn.send("{\"type\":\"livekit-ws\"}");
                sendAudible();
            } else {
                conn.send("{\"type\":\"no-voice\"}");
                conn.close();
            }
        }

        @Override public void onMessage(WebSocket conn, ByteBuffer message) {
            String known = peers.get(conn);
            if (known == null || message.remaining() < 19) return;
            byte[] frame = new byte[message.remaining()];
            message.get(frame);
            if (frame[0] != 1 && frame[0] != 3) return;
            ByteBuffer ids = ByteBuffer.wrap(frame, 1, 16);
            String uuid = new UUID(ids.getLong(), ids.getLong()).toString();
            // The audible packet goes out before the first relayed frame, so receivers keep the speaker.
            if (!uuid.equals(known)) {
                peers.put(conn, uuid);
                sendAudible();
            }
            frame[0]++;
            List<WebSocket> others = new ArrayList<>(peers.keySet());
            others.remove(conn);
            broadcast(frame, others);
        }

        /** Tells every client which of the others it can hear. */
        private synchronized void sendAudible() {
            for (WebSocket c : peers.keySet()) {
                JsonArray sources = new JsonArray();
                peers.forEach((other, uuid) -> {
                    if (other == c || uuid.isEmpty()) return;
                    JsonObject s = new JsonObject();
                    s.addProperty("uuid", uuid);
                    sources.add(s);
                });
                JsonObject a = new JsonObject();
                a.addProperty("type", "audible");
                a.add("sources", sources);
                if (c.isOpen()) c.send(a.toString());
            }
        }

        @Override public void onError(WebSocket conn, Exception ex) {
            System.err.println("voice relay: " + ex);
        }

        @Override public void onStart() {}
    }
}
