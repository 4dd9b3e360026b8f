// Stand-in for Minecraft's MinecraftClient (intermediary class_310): holds the options, the player, the world,
// the current screen, the window, the HUD and the managers. Setting a screen removes the old one and
// initialises the new one at the window's GUI size (no screen outside a world means the title screen);
// execute() queues work for the next tick. The host (the launcher) drives tick() and draws the frames.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

public class class_310 implements class_3678 {
    private static class_310 instance;
    public class_638 field_1687; // world
    public final class_315 field_1690; // options
    public final File field_1697; // runDirectory
    public final class_329 field_1705 = new class_329(); // inGameHud
    public class_746 field_1724; // player
    public class_437 field_1755; // currentScreen
    public final class_327 field_1772 = new class_327(); // textRenderer
    public final class_757 field_1773 = new class_757(); // gameRenderer
    public final class_309 field_1774 = new class_309(); // keyboard
    private final class_1041 window = new class_1041(this);
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final class_1076 languageManager = new class_1076();
    private final class_3283 resourcePackManager;
    private final class_898 entityRenderDispatcher = new class_898();
    /**
     * Tick progress is always 1 here; the game's varies between 0 and 1 within a tick.
     */
    private final class_9779 tickCounter = dynamic -> 1f;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public double mouseX, mouseY;
    public boolean running = true;

    private class_310() {
        instance = this;
        field_1697 = FabricLoader.getInstance().getGameDir().toFile();
        field_1690 = new class_315();
        resourcePackManager = new class_3283(field_1697);
    }

    public static synchronized class_310 method_1551() { return instance != null ? instance : new class_310(); } // getInstance

    public void method_1507(class_437 screen) { // setScreen
        if (screen == null && field_1687 == null) screen = new class_442();
        class_437 old = field_1755;
        if (old != null && old != screen) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick: queued tasks, the screen's tick, then the mod's end-of-tick listeners. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void method_18096(class_437 screen, boolean transferring) { // disconnect
        if (field_1724 != null && field_1724.field_3944 != null)
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(field_1724.field_3944, this);
        ClientPlayNetworking.serverChannels.clear();
        field_1687 = null;
        field_1724 = null;
        method_1507(screen);
    }

    public void method_73360(class_2561 reason) { method_18096(new class_442(), false); } // disconnect

    public class_1041 method_22683() { return window; } // getWindow
    public class_1060 method_1531() { return textureManager; } // getTextureManager
    public class_1144 method_1483() { return soundManager; } // getSoundManager
    public class_3300 method_1478() { return class_3300.CLASSPATH; } // getResourceManager
    public class_3283 method_1520() { return resourcePackManager; } // getResourcePackManager
    /**
     * Completes at once and reloads nothing, unlike the game, which reloads resources
     * asynchronously.
     */
    public CompletableFuture<Void> method_1521() { return CompletableFuture.completedFuture(null); } // reloadResources
    /**
     * A new object is built from the window size on each call; the game keeps one framebuffer.
     */
    public class_276 method_1522() { return new class_276(window.method_4489(), window.method_4506()); } // getFramebuffer
    public class_1076 method_1526() { return languageManager; } // getLanguageManager
    public class_898 method_1561() { return entityRenderDispatcher; } // getEntityRenderDispatcher
    public class_9779 method_61966() { return tickCounter; } // getRenderTickCounter
    public void method_1592() { running = false; } // scheduleStop

    @Override
    public void method_15993() { // onResolutionChanged
        if (field_1755 != null) field_1755.method_25410(this, window.method_4486(), window.method_4502());
    }
}
