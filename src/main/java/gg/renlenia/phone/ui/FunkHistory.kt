/*
 * Keeps a most-recent-first list of up to 12 frequency strings. The list is loaded once, from the
 * `history=` line of a properties file in the Fabric config directory, when the object is first
 * used. Each add rewrites the whole file.
 */
package gg.renlenia.phone.ui

import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.nio.file.Path

/**
 * Last used radio frequencies, persisted in the config dir.
 */
object FunkHistory {
    private const val MAX = 12
    private val file: Path by lazy { FabricLoader.getInstance().configDir.resolve("4blocks-funk.properties") }
    private val list = ArrayList<String>()

    init {
        // Any read or parse failure is swallowed here, so a missing or broken file leaves the
        // history empty.
        runCatching {
            if (Files.exists(file)) {
                Files.readAllLines(file).firstOrNull { it.startsWith("history=") }
                    ?.substringAfter('=')?.split(',')
                    ?.map { it.trim() }?.filter { it.isNotEmpty() }?.take(MAX)
                    ?.let { list.addAll(it) }
            }
        }
    }

    fun all(): List<String> = list.toList()

    fun add(freq: String) {
        val f = freq.trim()
        if (f.isEmpty()) return
        // Removing before inserting at the front moves a repeated entry instead of duplicating it;
        // for example, adding b to [a, b, c] gives [b, a, c].
        list.remove(f)
        list.add(0, f)
        while (list.size > MAX) list.removeAt(list.size - 1)
        // Write failures are ignored; the in-memory list stays updated even if saving fails.
        runCatching { Files.writeString(file, "history=" + list.joinToString(",") + "\n") }
    }
}
