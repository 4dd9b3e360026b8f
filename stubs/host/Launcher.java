// The host's part, in place of Fabric Loader and the game: finds the client entry point through
// fabric.mod.json and calls it, opens the game's title screen, joins a world (the local player and one
// other player in front of it) on command, runs client ticks and draws a frame after each, and plays the
// server: every message the mod sends is printed as one line, and typed JSON lines are delivered to it.
// Commands, one per line on standard input (see README): join, disconnect, tick [n], wait MS, press|hold|release KEY,
// click|down|up X Y [button], drag X Y, scroll X Y AMOUNT, type TEXT, server JSON, voice, give ITEM [COUNT], print, quit.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;

public final class Launcher {
    public static final class_2960 CHANNEL = class_2960.method_60655("mrp", "phone");
    public final class_310 client;
    /** Every message the mod sent to the server, in order. */
    public final List<String> sent = new ArrayList<>();
    public class_332 frame;
    private int hudOps;
    /** The GUI's vertex consumers, and the picture-in-picture renderers by the state class they draw. */
    public final class_4597.class_4598 guiVertices = new class_4597.class_4598();
    private final java.util.Map<Class<?>, class_11239<?>> pipRenderers = new java.util.HashMap<>();
    /** The picture-in-picture states handed to a renderer in the last frame. */
    public final List<class_11256> pipDrawn = new ArrayList<>();
    private final PrintStream out;
    private final class_9779 tickCounter = d -> 1f;

    private Launcher(PrintStream out) throws Exception {
        this.out = out;
        if (System.getProperty("citylink.updateUrl") == null) System.setProperty("citylink.noUpdate", "true");
        ClientPlayNetworking.server = (id, bytes) -> sent(new String(bytes, StandardCharsets.UTF_8));
        // Only the first client entrypoint is run, unlike Fabric Loader, which calls every one
        // listed.
        JsonElement entry = FabricLoader.getInstance().modJson().getAsJsonObject("entrypoints").getAsJsonArray("client").get(0);
        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
        Class<?> c = Class.forName(name);
        // The Kotlin language adapter: an object is its INSTANCE, a class gets a new instance.
        Object init;
        try {
            init = c.getField("INSTANCE").get(null);
        } catch (NoSuchFieldException e) {
            init = c.getDeclaredConstructor().newInstance();
        }
        ((ClientModInitializer) init).onInitializeClient();
        client = class_310.method_1551();
        for (class_11239<?> r : SpecialGuiElementRegistry.createAll(guiVertices)) pipRenderers.put(r.method_70903(), r);
        client.method_1507(new class_442());
        frame();
    }

    public static Launcher start(PrintStream out) throws Exception { return new Launcher(out); }

    private void sent(String line) {
        sent.add(line);
        out.println("C2S " + line);
    }

    /** Joins a flat world: the local player at the origin facing +Z, another player two blocks in front. */
    public void join() {
        class_638 world = new class_638();
        class_634 handler = new class_634(this::sent);
        class_746 me = new class_746(world, new GameProfile(UUID.nameUUIDFromBytes("local".getBytes()), "Spieler"), handler);
        class_745 other = new class_745(world, new GameProfile(UUID.nameUUIDFromBytes("other".getBytes()), "Nachbar"));
        me.method_5814(0.5, class_1937.GROUND, 0.5);
        other.method_5814(0.5, class_1937.GROUND, 2.5);
        other.method_36456(180f);
        world.addEntity(me);
        world.addEntity(other);
        client.field_1687 = world;
        client.field_1724 = me;
        client.method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, PacketSender.CLIENT, client);
        ClientPlayNetworking.serverChannels.add(CHANNEL);
        C2SPlayChannelEvents.REGISTER.invoker().onChannelRegister(handler, PacketSender.CLIENT, client, List.of(CHANNEL));
        frame();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (client.field_1687 != null) client.field_1687.time++;
            client.tick();
            frame();
        }
    }

    /** Runs ticks in real time, 20 a second, for the given milliseconds. */
    public void waitMs(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            tick(1);
            Thread.sleep(50);
        }
    }

    /** Draws one frame: the HUD (unless hidden or outside a world), then the current screen. */
    public void frame() {
        class_332 g = new class_332(client, client.method_22683().method_4486(), client.method_22683().method_4502());
        // As the game renderer does before it draws: the camera at the player's eyes.
        if (client.field_1724 != null) client.field_1773.method_19418().method_19321(client.field_1687, client.field_1724, false, false, 1f);
        if (client.field_1687 != null && !client.field_1690.field_1842) {
            HudElementRegistry.renderAll(g, tickCounter);
            HudRenderCallback.EVENT.invoker().onHudRender(g, tickCounter);
        }
        hudOps = g.ops.size();
        class_437 s = client.field_1755;
        if (s != null) {
            s.method_25420(g, (int) client.mouseX, (int) client.mouseY, 1f);
            s.method_25394(g, (int) client.mouseX, (int) client.mouseY, 1f);
        }
        pipDrawn.clear();
        for (class_11256 state : g.field_59826.specialElements) {
            @SuppressWarnings("unchecked") class_11239<class_11256> r = (class_11239<class_11256>) pipRenderers.get(state.getClass());
            if (r == null) continue;
            r.method_70913(state, g.field_59826, client.method_22683().method_4495());
            pipDrawn.add(state);
        }
        frame = g;
    }

    /** The texts of the last frame: from the HUD or the screen. */
    public List<String> texts(boolean hud) {
        List<String> l = new ArrayList<>();
        for (int i = hud ? 0 : hudOps; i < (hud ? hudOps : frame.ops.size()); i++)
            if (frame.ops.get(i).kind().equals("text")) l.add(frame.ops.get(i).text());
        return l;
    }

    /** The screen's class, then each text, item and entity drawn last frame with its position; textures once each; the sounds since the last print. */
    public void print() {
        out.println("screen " + (client.field_1755 == null ? "none" : client.field_1755.getClass().getName()));
        List<String> vanilla = new ArrayList<>(), textures = new ArrayList<>();
        for (int i = 0; i < frame.ops.size(); i++) {
            class_332.Op op = frame.ops.get(i);
            String where = i < hudOps ? "  hud    " : "  screen ";
            if (op.kind().equals("text") && op.text().startsWith("vanilla:")) vanilla.add(op.text().substring(8));
            else if (op.kind().equals("texture")) { if (!textures.contains(op.text())) textures.add(op.text()); }
            else if (!op.kind().equals("fill") && !op.kind().equals("gradient")) out.println(where + op.kind() + " " + op.x() + "," + op.y() + " " + op.text());
        }
        if (!vanilla.isEmpty()) out.println("  hud    vanilla elements shown: " + String.join(", ", vanilla));
        if (!textures.isEmpty()) out.println("  textures: " + String.join(", ", textures));
        for (class_11256 s : pipDrawn) out.println("  picture-in-picture " + s.getClass().getSimpleName() + " " + s.comp_4122() + "," + s.comp_4123() + " " + pipRenderers.get(s.getClass()).getClass().getSimpleName());
        for (String sound : client.method_1483().log) out.println("  sound  " + sound);
        client.method_1483().log.clear();
    }

    /** The other player's voice client, once `voice` has started the relay. */
    public gg.renlenia.phone.voice.VoiceClient peerVoice;

    /**
     * Starts the stand-in voice relay on loopback and answers the mod's voice session with it, as the
     * server would; the other player's game (the same mod's voice client and playback, playing through the
     * stand-in speaker) joins the relay too.
     */
    public void voice() throws Exception {
        String token = UUID.randomUUID().toString();
        String url = voicerelay.VoiceRelay.start(0, token);
        if (peerVoice == null) {
            UUID other = UUID.nameUUIDFromBytes("other".getBytes());
            gg.renlenia.phone.voice.VoicePlayback speaker = new gg.renlenia.phone.voice.VoicePlayback();
            speaker.start();
            peerVoice = new gg.renlenia.phone.voice.VoiceClient(() -> other, speaker, ok -> kotlin.Unit.INSTANCE,
                muted -> kotlin.Unit.INSTANCE, (uuid, jpeg) -> kotlin.Unit.INSTANCE);
        }
        peerVoice.connect(url, token);
        JsonObject reply = new JsonObject();
        reply.addProperty("t", "voice.session");
        reply.addProperty("token", token);
        reply.addProperty("wsUrl", url);
        reply.addProperty("district", "main");
        server(reply.toString());
    }

    /** Puts count of the item minecraft:name into the local player's first empty main slot, as the game server's give would. */
    public void give(String name, int count) {
        class_1661 inv = client.field_1724.method_31548();
        // Unlike the game's give, this never adds to a matching stack the player already holds. If
        // none of the 36 slots is empty, nothing is given and nothing is dropped.
        for (int slot = 0; slot < 36; slot++)
            if (inv.method_5438(slot).method_7960()) { inv.method_5447(slot, new class_1799(new class_1792(class_2960.method_60656(name)), count)); break; }
        frame();
    }

    public static int keyCode(String name) {
        String n = name.toUpperCase(Locale.ROOT).replaceFirst("^(GLFW_)?KEY_", "");
        for (int code = 0; code < 400; code++) if (class_3675.keyName(code).replace(' ', '_').equals(n)) return code;
        throw new IllegalArgumentException("Unknown key " + name);
    }

    private static class_3675.class_306 key(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MOUSE")) return class_3675.class_307.field_1672.method_1447(List.of("MOUSE_LEFT", "MOUSE_RIGHT", "MOUSE_MIDDLE").indexOf(n));
        return class_3675.class_307.field_1668.method_1447(keyCode(name));
    }

    /** A key goes down: the open screen gets it, otherwise the key bindings do, as the game's keyboard handler. */
    public void keyDown(String name) {
        class_3675.class_306 k = key(name);
        (k.type() == class_3675.class_307.field_1672 ? client.method_22683().buttonsDown : client.method_22683().keysDown).add(k.code());
        if (client.field_1755 != null && k.type() == class_3675.class_307.field_1668) client.field_1755.method_25404(new class_11908(k.code(), 0, 0));
        else {
            class_304.method_1416(k, true);
            class_304.method_1420(k);
            // The game's own keys in a world: Escape opens its pause menu, E its inventory.
            if (client.field_1724 != null && k.code() == 256) client.method_1507(new class_433(true));
            if (client.field_1724 != null && k.code() == 69) client.method_1507(new class_490(client.field_1724));
        }
    }

    public void keyUp(String name) {
        class_3675.class_306 k = key(name);
        (k.type() == class_3675.class_307.field_1672 ? client.method_22683().buttonsDown : client.method_22683().keysDown).remove(k.code());
        class_304.method_1416(k, false);
        if (client.field_1755 != null && k.type() == class_3675.class_307.field_1668) client.field_1755.method_16803(new class_11908(k.code(), 0, 0));
    }

    /** Down, one tick, up, one tick. */
    public void press(String name) {
        keyDown(name);
        tick(1);
        keyUp(name);
        tick(1);
    }

    private void mouse(double x, double y) { client.mouseX = x; client.mouseY = y; }

    public void click(double x, double y, int button) {
        mouse(x, y);
        if (client.field_1755 == null) return;
        client.field_1755.method_25402(new class_11909(x, y, button), false);
        if (client.field_1755 != null) client.field_1755.method_25406(new class_11909(x, y, button));
        frame();
    }

    public void type(String text) {
        text.codePoints().forEach(cp -> { if (client.field_1755 != null) client.field_1755.method_25400(new class_11905(cp, 0)); });
        frame();
    }

    /** A message from the server on the mod's channel; handled on the next tick, which runs at once. */
    public void server(String json) {
        if (!ClientPlayNetworking.receive(CHANNEL, json.getBytes(StandardCharsets.UTF_8))) out.println("(no receiver on " + CHANNEL + ")");
        tick(1);
    }

    /** Runs one command line; false once the launcher should stop. */
    public boolean command(String line) {
        String[] a = line.trim().split("\\s+", 2);
        String cmd = a[0], rest = a.length > 1 ? a[1] : "";
        String[] p = rest.split("\\s+");
        switch (cmd) {
            case "", "#" -> { }
            case "join" -> join();
            case "disconnect" -> { client.method_18096(new class_442(), false); frame(); }
            case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            case "wait" -> { try { waitMs(Long.parseLong(rest)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
            case "press" -> press(rest);
            case "hold" -> { keyDown(rest); tick(1); }
            case "release" -> { keyUp(rest); tick(1); }
            case "click" -> click(Double.parseDouble(p[0]), Double.parseDouble(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 0);
            case "down" -> { mouse(Double.parseDouble(p[0]), Double.parseDouble(p[1])); if (client.field_1755 != null) client.field_1755.method_25402(new class_11909(client.mouseX, client.mouseY, p.length > 2 ? Integer.parseInt(p[2]) : 0), false); frame(); }
            case "up" -> { mouse(Double.parseDouble(p[0]), Double.parseDouble(p[1])); if (client.field_1755 != null) client.field_1755.method_25406(new class_11909(client.mouseX, client.mouseY, p.length > 2 ? Integer.parseInt(p[2]) : 0)); frame(); }
            case "drag" -> {
                double x = Double.parseDouble(p[0]), y = Double.parseDouble(p[1]);
                if (client.field_1755 != null) client.field_1755.method_25403(new class_11909(x, y, 0), x - client.mouseX, y - client.mouseY);
                mouse(x, y);
                frame();
            }
            case "scroll" -> { mouse(Double.parseDouble(p[0]), Double.parseDouble(p[1])); if (client.field_1755 != null) client.field_1755.method_25401(client.mouseX, client.mouseY, 0, Double.parseDouble(p[2])); frame(); }
            case "type" -> type(rest);
            case "server" -> server(rest);
            case "voice" -> { try { voice(); } catch (Exception e) { throw new IllegalStateException(e); } }
            case "give" -> give(p[0], p.length > 1 ? Integer.parseInt(p[1]) : 1);
            case "print" -> print();
            case "quit" -> { return false; }
            default -> out.println("unknown command: " + cmd);
        }
        return client.running;
    }

    public static void main(String[] args) throws Exception {
        Launcher l = start(System.out);
        l.out.println("started: screen " + l.client.field_1755.getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("#")) continue;
            try {
                if (!l.command(line)) break;
            } catch (RuntimeException e) {
                l.out.println("error: " + e);
            }
        }
        System.exit(0);
    }
}
