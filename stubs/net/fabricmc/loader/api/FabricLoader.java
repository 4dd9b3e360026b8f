// Stand-in for Fabric Loader's FabricLoader. The one loaded mod is the one whose fabric.mod.json is on the
// classpath; its origin is the jar or folder that holds that file (-Dfabric.modOrigin overrides it).
// The game folder is -Dfabric.gameDir (default "run"), its config folder beside it.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private JsonObject modJson;
    private Path origin;

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The mod's fabric.mod.json, as the loader reads it. */
    public synchronized JsonObject modJson() {
        if (modJson == null) {
            try {
                URL url = FabricLoader.class.getClassLoader().getResource("fabric.mod.json");
                if (url == null) throw new IllegalStateException("fabric.mod.json not on the classpath");
                try (InputStreamReader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    modJson = JsonParser.parseReader(r).getAsJsonObject();
                }
                String forced = System.getProperty("fabric.modOrigin");
                if (forced != null) origin = Paths.get(forced);
                else if (url.getProtocol().equals("jar")) {
                    String p = url.getPath();
                    origin = Paths.get(new URL(p.substring(0, p.indexOf("!/"))).toURI());
                } else origin = Paths.get(url.toURI()).getParent();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return modJson;
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject j = modJson();
        // Only the mod whose fabric.mod.json is on the classpath is known here, so any other id
        // gives empty and isModLoaded false, while the real loader also lists built-in mods such
        // as minecraft, java and fabricloader.
        if (!j.get("id").getAsString().equals(id)) return Optional.empty();
        String version = j.get("version").getAsString();
        ModMetadata meta = new ModMetadata() {
            public String getId() { return id; }
            public Version getVersion() { return () -> version; }
        };
        ModOrigin o = () -> List.of(origin);
        return Optional.of(new ModContainer() {
            public ModMetadata getMetadata() { return meta; }
            public ModOrigin getOrigin() { return o; }
        });
    }

    public boolean isModLoaded(String id) { return getModContainer(id).isPresent(); }

    public boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }

    public Path getGameDir() {
        Path p = Paths.get(System.getProperty("fabric.gameDir", "run")).toAbsolutePath();
        try { Files.createDirectories(p); } catch (Exception ignored) { }
        return p;
    }

    public Path getConfigDir() {
        Path p = getGameDir().resolve("config");
        try { Files.createDirectories(p); } catch (Exception ignored) { }
        return p;
    }
}
