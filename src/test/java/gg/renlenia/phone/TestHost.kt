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
    /**
     * Collects everything the launcher prints, in UTF-8 with autoflush.
     */
    val out = ByteArrayOutputStream()

    /**
     * Lazy, so the launch happens only once per process and after the properties below are set.
     */
    val launcher: Launcher by lazy {
        val dir = Files.createTempDirectory("mrp-test")
        System.setProperty("fabric.gameDir", dir.toString())
        // The stand-in sound device: a 440 Hz tone as the microphone, the speaker into a file.
        System.setProperty("sounddevice.mic", "tone:440")
        System.setProperty("sounddevice.speaker", dir.resolve("speaker.raw").toString())
        Launcher.start(PrintStream(out, true, Charsets.UTF_8))
    }

    /** A new session: disconnected, joined, hello confirmed, then the given server messages. */
    fun session(vararg messages: String): Launcher {
        val l = launcher
        // Disconnecting first resets the session, whatever the previous test left behind.
        l.command("disconnect")
        l.join()
        l.server("""{"t":"hello","enabled":true}""")
        messages.forEach { l.server(it) }
        // Cleared last, so sent() sees only what the test triggers, not the join's hello.
        l.sent.clear()
        return l
    }

    /** Clicks the middle of the first text of the last frame that starts with [text]. */
    fun clickText(text: String) {
        // If no text matches, this throws and fails the test.
        val op = launcher.frame.ops.first { it.kind == "text" && it.text.startsWith(text) }
        launcher.click((op.x + op.x2) / 2.0, (op.y + op.y2) / 2.0, 0)
    }

    /** The messages of kind [t] the mod sent since the session began. */
    fun sent(t: String): List<JsonObject> =
        launcher.sent.map { JsonParser.parseString(it).asJsonObject }.filter { it["t"]?.asString == t }
}
