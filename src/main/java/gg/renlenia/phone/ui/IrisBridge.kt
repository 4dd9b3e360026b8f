package gg.renlenia.phone.ui

import java.io.File
import java.util.Optional
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_156
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

/**
 * Optional Iris / Oculus integration. Every Iris touchpoint goes through
 * reflection, so the phone loads and behaves the same whether Iris is
 * present or absent. Any unavailable call falls back to a no-op or a
 * default value instead of crashing.
 */
object IrisBridge {

    /** True when Iris or Oculus is loaded. Cached. */
    val installed: Boolean by lazy {
        runCatching {
            val loader = FabricLoader.getInstance()
            loader.isModLoaded("iris") || loader.isModLoaded("oculus")
        }.getOrDefault(false)
    }

    /**
     * Heuristic, best-effort detection of a key mapping that belongs to
     * Iris/Oculus, judged by its name or category.
     */
    fun isShaderModKey(km: class_304): Boolean {
        // A failure in either lookup becomes an empty string, which matches nothing.
        val name = runCatching { km.method_1431().lowercase() }.getOrDefault("")
        val category = runCatching { km.method_1423().toString().lowercase() }.getOrDefault("")
        return name.contains("iris") || name.contains("oculus") ||
            category.contains("iris") || category.contains("oculus")
    }

    /** The `IrisApi` instance, or null if the API classes/method moved or Iris is absent. */
    private fun api(): Any? = runCatching {
        val cls = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
        cls.getMethod("getInstance").invoke(null)
    }.getOrNull()

    /** Whether shader packs are currently enabled (the global Iris toggle). */
    fun shadersEnabled(): Boolean {
        val a = api() ?: return false
        // Tries the newer API accessor first, then the config object; any failure in both reads as
        // disabled.
        return runCatching { a.javaClass.getMethod("isShaderPackEnabled").invoke(a) as Boolean }
            .recoverCatching {
                val config = a.javaClass.getMethod("getConfig").invoke(a)
                config.javaClass.getMethod("areShadersEnabled").invoke(config) as Boolean
            }
            .getOrDefault(false)
    }

    /** Flip the enabled state through the Iris API, falling back to its config object. */
    fun setShadersEnabled(on: Boolean) {
        val a = api() ?: return
        val set = runCatching {
            a.javaClass.getMethod("setShadersEnabledAndApply", Boolean::class.javaPrimitiveType)
                .invoke(a, on)
        }.isSuccess
        // The config path runs only when the API call threw, for example when the method is
        // absent.
        if (!set) {
            runCatching {
                val config = a.javaClass.getMethod("getConfig").invoke(a)
                config.javaClass.getMethod("setShadersEnabledAndApply", Boolean::class.javaPrimitiveType)
                    .invoke(config, on)
            }
        }
    }

    /** Push Iris's own menu, handing it our screen as the parent. */
    fun openScreen(parent: class_437) {
        val a = api() ?: return
        runCatching {
            // Iris's parent-accepting overload takes the parent as an Object.
            val screenOrAny = a.javaClass.getMethod("openMainIrisScreenObj", Any::class.java)
                .invoke(a, parent)
            // Only a returned screen is shown; any other result is dropped silently.
            if (screenOrAny is class_437) class_310.method_1551().method_1507(screenOrAny)
        }
    }

    // --- Pack management (all best-effort, all no-op if Iris is absent) ------

    /** The global Iris config instance, or null if Iris/the config API moved. */
    private fun irisConfig(): Any? = runCatching {
        Class.forName("net.irisshaders.iris.Iris").getMethod("getIrisConfig").invoke(null)
    }.getOrNull()

    /** Name of the pack Iris currently has applied, or null if vanilla/none. */
    fun currentPack(): String? = runCatching {
        // The early return exits currentPack itself, not just the runCatching block, because
        // runCatching is inline.
        val config = irisConfig() ?: return null
        val opt = config.javaClass.getMethod("getShaderPackName").invoke(config)
        (opt as? Optional<*>)?.orElse(null) as String?
    }.getOrNull()

    /** The `shaderpacks` directory under the game directory (whether or not it exists yet). */
    fun shaderFolder(): File =
        File(class_310.method_1551().field_1697, "shaderpacks")

    /** Every folder or `.zip` pack present on disk, alphabetized. */
    fun listPacks(): List<String> = runCatching {
        val dir = shaderFolder()
        // A missing folder gives an empty list rather than an error.
        if (!dir.isDirectory) return emptyList()
        // listFiles returns null on an I/O error, so that case also gives an empty list.
        val entries = dir.listFiles() ?: return emptyList()
        entries
            .asSequence()
            .filter { !it.isHidden && (it.isDirectory || it.name.endsWith(".zip", ignoreCase = true)) }
            .map { it.name }
            .sortedBy { it.lowercase() }
            .toList()
    }.getOrDefault(emptyList())

    /**
     * Select [name] as the active pack, save the config and trigger Iris's
     * shader reload. Returns true if the selection was written and saved.
     */
    fun applyPack(name: String): Boolean = runCatching {
        val config = irisConfig() ?: return false
        config.javaClass.getMethod("setShaderPackName", String::class.java).invoke(config, name)
        // Enabling is best-effort; a failure here does not stop the save.
        runCatching { config.javaClass.getMethod("setShadersEnabled", Boolean::class.javaPrimitiveType).invoke(config, true) }
        // If save throws, the whole call returns false even though the name was already set.
        config.javaClass.getMethod("save").invoke(config)
        // Prefer the API reload; fall back to Iris's static reload.
        if (api()?.let { a ->
                runCatching { a.javaClass.getMethod("reloadShaders").invoke(a); true }.getOrDefault(false)
            } != true) {
            // Static reload is used only when the API is absent or its reload failed. Reload
            // failures never change the result.
            runCatching { Class.forName("net.irisshaders.iris.Iris").getMethod("reload").invoke(null) }
        }
        true
    }.getOrDefault(false)

    /** Open the shader pack folder in the OS file manager, creating it if missing. */
    fun openShaderFolder() {
        runCatching {
            val dir = shaderFolder()
            // The folder is created first, since the OS may refuse to open a missing path.
            if (!dir.exists()) dir.mkdirs()
            class_156.method_668().method_673(dir.toURI())
        }
    }
}
