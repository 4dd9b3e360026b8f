// Stand-in for Minecraft's GameOptions (intermediary class_315): the options this mod reads and sets, with
// the game's defaults, the key bindings and the perspective. write() saves the GUI scale for the next start.
// The option value enums are not named by the mod; they stand here under their Yarn names.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Only a few of the options in Minecraft's GameOptions are kept here.
 */
public class class_315 {
    public final class_304 field_1824 = new class_304("key.togglePerspective", class_3675.class_307.field_1668, 294, class_304.class_11900.field_62556); // togglePerspectiveKey
    /**
     * Minecraft files this key under the gameplay category, not misc.
     */
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, class_304.class_11900.field_62556); // useKey
    /**
     * Minecraft files this key under the multiplayer category, not misc.
     */
    public final class_304 field_1907 = new class_304("key.playerlist", class_3675.class_307.field_1668, 258, class_304.class_11900.field_62556); // playerListKey
    public class_304[] field_1839; // allKeys
    public boolean field_1842; // hudHidden
    public String field_1883 = "en_us"; // language
    public List<String> field_1887 = new ArrayList<>(); // resourcePacks
    public List<String> field_1846 = new ArrayList<>(); // incompatibleResourcePacks
    private class_5498 perspective = class_5498.field_26664;
    private final Map<class_3419, class_7172<Double>> volumes = new EnumMap<>(class_3419.class);
    private final class_7172<Boolean> ao = new class_7172<>(true);
    private final class_7172<Boolean> autoJump = new class_7172<>(true);
    private final class_7172<Boolean> autoSuggestions = new class_7172<>(true);
    private final class_7172<Boolean> chatColors = new class_7172<>(true);
    private final class_7172<Boolean> highContrast = new class_7172<>(false);
    private final class_7172<Boolean> bobView = new class_7172<>(true);
    private final class_7172<Boolean> highContrastBlockOutline = new class_7172<>(false);
    private final class_7172<Boolean> chatLinksPrompt = new class_7172<>(true);
    private final class_7172<Boolean> invertYMouse = new class_7172<>(false);
    private final class_7172<Boolean> backgroundForChatOnly = new class_7172<>(false);
    private final class_7172<Boolean> entityShadows = new class_7172<>(true);
    private final class_7172<Boolean> directionalAudio = new class_7172<>(false);
    private final class_7172<Boolean> sneakToggled = new class_7172<>(false);
    private final class_7172<Boolean> sprintToggled = new class_7172<>(false);
    private final class_7172<Boolean> showSubtitles = new class_7172<>(false);
    private final class_7172<Boolean> enableVsync = new class_7172<>(true);
    private final class_7172<Boolean> fullscreen = new class_7172<>(false);
    private final class_7172<Boolean> chatLinks = new class_7172<>(true);
    private final class_7172<Double> distortionEffectScale = new class_7172<>(1.0);
    private final class_7172<Double> chatWidth = new class_7172<>(1.0);
    private final class_7172<Double> chatScale = new class_7172<>(1.0);
    private final class_7172<Double> chatOpacity = new class_7172<>(1.0);
    private final class_7172<Double> darknessEffectScale = new class_7172<>(1.0);
    private final class_7172<Double> mouseSensitivity = new class_7172<>(0.5);
    private final class_7172<Double> gamma = new class_7172<>(0.5);
    private final class_7172<Double> notificationDisplayTime = new class_7172<>(1.0);
    private final class_7172<Double> chatHeightFocused = new class_7172<>(1.0);
    private final class_7172<Double> chatHeightUnfocused = new class_7172<>(0.44);
    private final class_7172<Double> damageTiltStrength = new class_7172<>(1.0);
    private final class_7172<Double> fovEffectScale = new class_7172<>(1.0);
    private final class_7172<Double> textBackgroundOpacity = new class_7172<>(0.5);
    private final class_7172<Double> chatDelay = new class_7172<>(0.0);
    private final class_7172<Double> chatLineSpacing = new class_7172<>(0.0);
    private final class_7172<Integer> biomeBlendRadius = new class_7172<>(2);
    private final class_7172<Integer> maxFps = new class_7172<>(120);
    private final class_7172<Integer> menuBackgroundBlurriness = new class_7172<>(5);
    private final class_7172<Integer> mipmapLevels = new class_7172<>(4);
    private final class_7172<Integer> viewDistance = new class_7172<>(12);
    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Integer> simulationDistance = new class_7172<>(12);
    private final class_7172<Integer> guiScale = new class_7172<>(0);
    private final class_7172<AttackIndicator> attackIndicator = new class_7172<>(AttackIndicator.CROSSHAIR);
    private final class_7172<ChatVisibility> chatVisibility = new class_7172<>(ChatVisibility.FULL);
    private final class_7172<GraphicsMode> graphicsMode = new class_7172<>(GraphicsMode.FANCY);
    private final class_7172<ParticlesMode> particles = new class_7172<>(ParticlesMode.ALL);
    private final class_7172<NarratorMode> narrator = new class_7172<>(NarratorMode.OFF);
    private final class_7172<CloudRenderMode> cloudRenderMode = new class_7172<>(CloudRenderMode.FANCY);

    /**
     * Reads back only the guiScale line from options.txt, and silently ignores a missing file or a
     * bad number; Minecraft's GameOptions loads every option stored in that file.
     */
    public class_315() {
        field_1839 = class_304.all().toArray(new class_304[0]);
        try {
            for (String line : java.nio.file.Files.readAllLines(file()))
                if (line.startsWith("guiScale:")) guiScale.method_41748(Integer.parseInt(line.substring(9)));
        } catch (Exception ignored) { }
    }

    private static java.nio.file.Path file() { return net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("options.txt"); }

    /** Saves to the game folder's options.txt; the GUI scale is the one option read back at the next start. */
    public void method_1640() { // write
        // Overwrites options.txt with the single guiScale line and drops every other line, where
        // Minecraft writes all options; any write error is swallowed.
        try { java.nio.file.Files.writeString(file(), "guiScale:" + guiScale.method_41753() + "\n"); } catch (Exception ignored) { }
    }
    public class_5498 method_31044() { return perspective; } // getPerspective
    public void method_31043(class_5498 p) { perspective = p; } // setPerspective
    public class_7172<Double> method_45578(class_3419 category) { return volumes.computeIfAbsent(category, c -> new class_7172<>(1.0)); } // getSoundVolumeOption
    public class_7172<Boolean> method_41792() { return ao; } // getAo
    public class_7172<Boolean> method_42423() { return autoJump; } // getAutoJump
    public class_7172<Boolean> method_42425() { return autoSuggestions; } // getAutoSuggestions
    public class_7172<Boolean> method_42427() { return chatColors; } // getChatColors
    public class_7172<Boolean> method_49600() { return highContrast; } // getHighContrast
    public class_7172<Boolean> method_42448() { return bobView; } // getBobView
    public class_7172<Boolean> method_64858() { return highContrastBlockOutline; } // getHighContrastBlockOutline
    public class_7172<Boolean> method_42431() { return chatLinksPrompt; } // getChatLinksPrompt
    public class_7172<Boolean> method_42438() { return invertYMouse; } // getInvertYMouse
    public class_7172<Boolean> method_42445() { return backgroundForChatOnly; } // getBackgroundForChatOnly
    public class_7172<Boolean> method_42435() { return entityShadows; } // getEntityShadows
    public class_7172<Boolean> method_42444() { return directionalAudio; } // getDirectionalAudio
    public class_7172<Boolean> method_42449() { return sneakToggled; } // getSneakToggled
    public class_7172<Boolean> method_42450() { return sprintToggled; } // getSprintToggled
    public class_7172<Boolean> method_42443() { return showSubtitles; } // getShowSubtitles
    public class_7172<Boolean> method_42433() { return enableVsync; } // getEnableVsync
    public class_7172<Boolean> method_42447() { return fullscreen; } // getFullscreen
    public class_7172<Boolean> method_42429() { return chatLinks; } // getChatLinks
    public class_7172<Double> method_42453() { return distortionEffectScale; } // getDistortionEffectScale
    public class_7172<Double> method_42556() { return chatWidth; } // getChatWidth
    public class_7172<Double> method_42554() { return chatScale; } // getChatScale
    public class_7172<Double> method_42542() { return chatOpacity; } // getChatOpacity
    public class_7172<Double> method_42472() { return darknessEffectScale; } // getDarknessEffectScale
    public class_7172<Double> method_42495() { return mouseSensitivity; } // getMouseSensitivity
    public class_7172<Double> method_42473() { return gamma; } // getGamma
    public class_7172<Double> method_48191() { return notificationDisplayTime; } // getNotificationDisplayTime
    public class_7172<Double> method_41803() { return chatHeightFocused; } // getChatHeightFocused
    public class_7172<Double> method_41801() { return chatHeightUnfocused; } // getChatHeightUnfocused
    public class_7172<Double> method_48974() { return damageTiltStrength; } // getDamageTiltStrength
    public class_7172<Double> method_42454() { return fovEffectScale; } // getFovEffectScale
    public class_7172<Double> method_42550() { return textBackgroundOpacity; } // getTextBackgroundOpacity
    public class_7172<Double> method_42561() { return chatDelay; } // getChatDelay
    public class_7172<Double> method_42546() { return chatLineSpacing; } // getChatLineSpacing
    public class_7172<Integer> method_41805() { return biomeBlendRadius; } // getBiomeBlendRadius
    public class_7172<Integer> method_42524() { return maxFps; } // getMaxFps
    public class_7172<Integer> method_57702() { return menuBackgroundBlurriness; } // getMenuBackgroundBlurriness
    public class_7172<Integer> method_42563() { return mipmapLevels; } // getMipmapLevels
    public class_7172<Integer> method_42503() { return viewDistance; } // getViewDistance
    public class_7172<Integer> method_41808() { return fov; } // getFov
    public class_7172<Integer> method_42510() { return simulationDistance; } // getSimulationDistance
    public class_7172<Integer> method_42474() { return guiScale; } // getGuiScale
    public class_7172<AttackIndicator> method_42565() { return attackIndicator; } // getAttackIndicator
    public class_7172<ChatVisibility> method_42539() { return chatVisibility; } // getChatVisibility
    public class_7172<GraphicsMode> method_42534() { return graphicsMode; } // getGraphicsMode
    public class_7172<ParticlesMode> method_42475() { return particles; } // getParticles
    public class_7172<NarratorMode> method_42476() { return narrator; } // getNarrator
    public class_7172<CloudRenderMode> method_42528() { return cloudRenderMode; } // getCloudRenderMode

    public enum AttackIndicator implements class_7291 {
        OFF, CROSSHAIR, HOTBAR;

        @Override public class_2561 method_42627() { return class_2561.method_43471("options.attackIndicator." + name().toLowerCase()); }
    }

    public enum ChatVisibility implements class_7291 {
        FULL, SYSTEM, HIDDEN;

        @Override public class_2561 method_42627() { return class_2561.method_43471("options.chatVisibility." + name().toLowerCase()); }
    }

    public enum GraphicsMode implements class_7291 {
        FAST, FANCY, FABULOUS;

        @Override public class_2561 method_42627() { return class_2561.method_43471("options.graphicsMode." + name().toLowerCase()); }
    }

    public enum ParticlesMode implements class_7291 {
        ALL, DECREASED, MINIMAL;

        @Override public class_2561 method_42627() { return class_2561.method_43471("options.particlesMode." + name().toLowerCase()); }
    }

    public enum NarratorMode implements class_7291 {
        OFF, ALL, CHAT, SYSTEM;

        @Override public class_2561 method_42627() { return class_2561.method_43471("options.narratorMode." + name().toLowerCase()); }
    }

    public enum CloudRenderMode implements class_7291 {
        OFF, FAST, FANCY;

        @Override public class_2561 method_42627() { return class_2561.method_43471("options.cloudRenderMode." + name().toLowerCase()); }
    }
}
