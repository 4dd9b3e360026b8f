/*
 * Keeps player preferences in a Properties table that is loaded once from the Fabric config
 * directory when the object is first used. Getters parse the stored string and fall back to the
 * given default. Every setter changes the value and then rewrites the whole file at once. Load and
 * save errors are swallowed by runCatching, so in that case settings exist only in memory.
 */
package gg.renlenia.phone.ui

import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/** Lokale Spieler-Einstellungen (config/4blocks-prefs.properties). */
object Prefs {
    private val file: Path by lazy { FabricLoader.getInstance().configDir.resolve("4blocks-prefs.properties") }
    private val props = Properties()

    /**
     * With no file, props stays empty and every getter returns its default.
     */
    init { runCatching { if (Files.exists(file)) Files.newInputStream(file).use { props.load(it) } } }

    /**
     * toBooleanStrictOrNull accepts only exactly "true" or "false", so a stored "TRUE" or "yes"
     * yields def.
     */
    private fun bool(key: String, def: Boolean): Boolean =
        props.getProperty(key)?.toBooleanStrictOrNull() ?: def

    private fun setBool(key: String, v: Boolean) {
        props.setProperty(key, v.toString())
        save()
    }

    /**
     * store rewrites the entire file on each change; if it fails, the new value still holds for
     * this session.
     */
    private fun save() = runCatching { Files.newOutputStream(file).use { props.store(it, "4blocks phone prefs") } }

    /**
     * An unparsable entry such as "abc" returns def.
     */
    fun getDouble(key: String, def: Double): Double = props.getProperty(key)?.toDoubleOrNull() ?: def
    fun setDouble(key: String, v: Double) {
        props.setProperty(key, v.toString())
        save()
    }

    /** Freier String-Wert. */
    fun getStr(key: String, def: String) = props.getProperty(key) ?: def
    fun setStr(key: String, v: String) {
        props.setProperty(key, v)
        save()
    }

    /** Boolescher Wert ueber einen beliebigen Schluessel. */
    fun getBool(key: String, def: Boolean) = bool(key, def)
    fun setBoolKey(key: String, v: Boolean) = setBool(key, v)

    var uiSound: Boolean; get() = bool("uiSound", true); set(v) = setBool("uiSound", v)
    /** Spielernamen ueber den Figuren anzeigen. */
    var showPlayerNames: Boolean; get() = bool("showPlayerNames", true); set(v) = setBool("showPlayerNames", v)
    /** Eigenen Spielernamen ueber dem Kopf. */
    var showOwnName: Boolean; get() = bool("showOwnName", true); set(v) = setBool("showOwnName", v)
    /** Benachrichtigungen — Default AN. */
    var notifications: Boolean; get() = bool("notifications", true); set(v) = setBool("notifications", v)
    /** 3D-Minikarte — Default AUS. */
    var minimap3d: Boolean; get() = bool("minimap3d", false); set(v) = setBool("minimap3d", v)
    /** Merker: GUI-Skalierung 3 bereits angewendet. */
    var guiScale3Applied: Boolean; get() = bool("guiScale3Applied", false); set(v) = setBool("guiScale3Applied", v)
    /** Merker: Perspektive bereits angewendet. */
    var perspectiveVApplied: Boolean; get() = bool("perspectiveVApplied", false); set(v) = setBool("perspectiveVApplied", v)

    /**
     * Only uiSound and notifications can be toggled; any other key returns false and changes
     * nothing.
     */
    fun toggle(key: String): Boolean = when (key) {
        "uiSound" -> { uiSound = !uiSound; uiSound }
        "notifications" -> { notifications = !notifications; notifications }
        else -> false
    }

    /**
     * Keys other than these two read as false, whatever is stored for them.
     */
    fun get(key: String): Boolean = when (key) {
        "uiSound" -> uiSound
        "notifications" -> notifications
        else -> false
    }
}
