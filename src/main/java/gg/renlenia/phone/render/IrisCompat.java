package gg.renlenia.phone.render;

import java.lang.reflect.Method;

/**
 * Erkennt per Reflection, ob Iris gerade den Schatten-Pass rendert.
 * Ohne Iris wird keine Klasse gefunden und es gilt immer {@code false}.
 */
public final class IrisCompat {

    /**
     * Volatile so that other threads see that the lookup is done; racing callers may each run
     * resolve, which is harmless.
     */
    private static volatile boolean resolved = false;
    private static Method shadowPassMethod = null;

    // Iris-Klassen, die areShadowsCurrentlyBeingRendered() anbieten können
    private static final String[] SHADOW_STATE_CLASSES = {
        "net.irisshaders.iris.shadows.ShadowRenderingState",
        "net.coderbot.iris.shadows.ShadowRenderingState",
        "net.irisshaders.iris.pipeline.ShadowRenderer"
    };

    private IrisCompat() {}

    private static void resolve() {
        for (String cn : SHADOW_STATE_CLASSES) {
            try {
                Class<?> c = Class.forName(cn);
                Method m = c.getMethod("areShadowsCurrentlyBeingRendered");
                // Only a primitive boolean return is accepted, so a same-named method with another
                // type is not used.
                if (m.getReturnType() == Boolean.TYPE) {
                    shadowPassMethod = m;
                    break;
                }
            } catch (Throwable ignored) {
                // Klasse oder Methode hier nicht vorhanden → nächstes Ziel versuchen
            }
        }
        // Set even when nothing was found, so failed lookups are not repeated on every frame.
        resolved = true;
    }

    /**
     * {@code true} wenn Iris gerade den Schatten-Pass rendert; {@code false} ohne Iris
     * oder wenn die Abfrage fehlschlägt.
     */
    public static boolean isRenderingShadows() {
        if (!resolved) resolve();
        Method m = shadowPassMethod;
        if (m == null) return false;
        try {
            // Static call, hence the null receiver.
            Object r = m.invoke(null);
            // A non-Boolean or null result counts as false.
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) {
            return false; // im Zweifel normal rendern
        }
    }
}
