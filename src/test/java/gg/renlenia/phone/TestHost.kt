package gg.renlenia.phone

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import host.Launcher
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/**
 * The one launcher of the test run (the mod registers its listeners once per process), started
 * as the README starts it, in a fresh game folder.
 */
object TestHost {
    val out = ByteArrayOutputStream()

    val launcher: Launcher by lazy {
        System.setProperty("fabric.gameDir", Files.createTempDirectory("mrp-test").toString())
        Launcher.start(PrintStream(out, true, Charsets.UTF_8))
    }

    /** A new session: disconnected, joined, hello confirmed, then the given server messages. */
    fun session(vararg messages: String): Launcher {
        val l = launcher
        l.command("disconnect")
        l.join()
        l.server("""{"t":"hello","enabled":true}""")
        messages.forEach { l.server(it) }
        l.sent.clear()
        return l
    }

    /** The messages of kind [t] the mod sent since the session began. */
    fun sent(t: String): List<JsonObject> =
        launcher.sent.map { JsonParser.parseString(it).asJsonObject }.filter { it["t"]?.asString == t }
}
