package gg.renlenia.phone.ui

import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2960

/**
 * Hintergrundbilder der Home-Map. Index 0 = einfarbiges Design, der Rest sind Bilder
 * in `assets/mrp_phone/textures/wallpaper/`. Die Auswahl wird gespeichert.
 *
 * @property index Index des aktuell gewählten Hintergrundbilds.
 */
object WallpaperStore {

    /** Ein Eintrag ist entweder ein einfarbiges Design oder ein Bild. */
    data class Wallpaper(
        val name: String,
        val tex: class_2960? = null,
        val top: Int = 0, val bot: Int = 0, val accent: Int = 0,
    ) { val isImage get() = tex != null }

    /**
     * Every image wallpaper is "wp<n>.png" in the wallpaper textures folder, addressed under the
     * "mrp_phone" namespace.
     */
    private fun wp(n: String) = class_2960.method_60655("mrp_phone", "textures/wallpaper/$n.png")

    /**
     * The list order is the persisted index, so reordering or inserting entries changes what a
     * saved selection points to.
     */
    val WALLPAPERS: List<Wallpaper> = listOf(
        Wallpaper("Kein Bild"),          // Index 0 — einfarbiges Design, ohne Bild
        Wallpaper("Skyline",          wp("wp1")),
        Wallpaper("Strand",           wp("wp2")),
        Wallpaper("Nachtlichter",     wp("wp3")),
        Wallpaper("Abendrot",         wp("wp4")),
        Wallpaper("Boulevard",        wp("wp5")),
        Wallpaper("Hafen",            wp("wp6")),
        Wallpaper("Stadtpark",        wp("wp7")),
        Wallpaper("Über den Dächern", wp("wp8")),
    )

    /** Seitenverhältnis aller Wallpaper. */
    const val ASPECT = 0.4848485f

    /** Standard: erstes echte Bild (Skyline) statt des ersten Designs. */
    @Volatile
    var index: Int = 1
        /**
         * Only set() and load() change it, and both clamp it into 0..WALLPAPERS.size-1.
         */
        private set

    private val file: Path by lazy {
        FabricLoader.getInstance().configDir.resolve("4blocks-phone.properties")
    }

    /**
     * Loading runs on first access to the object; a missing or unreadable file leaves the default
     * of 1.
     */
    init { load() }

    /**
     * This is null only if the list is empty, because index is always clamped.
     */
    fun current(): Wallpaper? = WALLPAPERS.getOrNull(index)

    /**
     * Out-of-range input is clamped, so -3 becomes 0 and 99 becomes 8; the selection still changes
     * if the write fails.
     */
    fun set(i: Int) {
        index = i.coerceIn(0, WALLPAPERS.size - 1)
        // The whole file is overwritten with this single line.
        runCatching { Files.writeString(file, "wallpaper=$index\n") }
    }

    private fun load() {
        runCatching {
            if (Files.exists(file)) {
                val line = Files.readAllLines(file)
                    .firstOrNull { it.startsWith("wallpaper=") }
                // A non-numeric value is ignored and keeps the current index.
                line?.substringAfter('=')?.trim()?.toIntOrNull()?.let {
                    index = it.coerceIn(0, WALLPAPERS.size - 1)
                }
            }
        }
    }
}
