/*
 * Tests the updater end to end against a local HTTP channel that serves a version text, a SHA-256
 * text and the jar. Each case launches host.Launcher in a fresh JVM that reads commands from stdin
 * and prints lines to stdout. The test steers it with commands such as tick, print, click, join,
 * server, press and quit, and polls stdout for the expected line. The channel records every
 * requested path in hits. Afterwards the test checks the staging directory and the bytes of the
 * installed jar. System properties pass the game directory, the channel URL and, when given, the
 * mod origin, and AfterEach kills every started process and stops the channel.
 */
package gg.renlenia.phone.update

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The updater against a channel on this machine. The updater starts once per game, so each case starts
 * the launcher in its own JVM, with the mod's origin in a jar of its own as the game loads it.
 */
class AutoUpdaterTest {
    /**
     * JUnit creates a new instance for each test method, so every case gets its own temporary tree
     * with a fresh installed jar and an empty staging directory.
     */
    private val dir = Files.createTempDirectory("mrp-update")
    private val installed: Path = dir.resolve("mods/citylink.jar")
    /**
     * Lives under the directory passed to the game as fabric.gameDir; the tests expect exactly one
     * citylink-<version>.jar here while an update is pending.
     */
    private val staging: Path = dir.resolve("game/citylink-update")
    /**
     * Not a real jar; the tests only compare bytes to tell whether the installed file was replaced
     * or kept.
     */
    private val oldJar = "the installed version".toByteArray()
    private val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    private val games = ArrayList<Process>()
    private var channel: HttpServer? = null
    /** The paths the channel was asked for. */
    private val hits: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Version 1.2.0 as the channel serves it: its fabric.mod.json, the swap helper and enough bytes to count as a jar. */
    private val newJar = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z ->
            z.putNextEntry(ZipEntry("fabric.mod.json"))
            z.write("""{"id":"mrp_phone","version":"1.2.0"}""".toByteArray())
            val swapper = "gg/renlenia/phone/update/UpdateSwapper.class"
            z.putNextEntry(ZipEntry(swapper))
            // Copies the compiled UpdateSwapper from the test classpath, so the staged jar can
            // itself run the swap with -cp pointing at it, as the last case does.
            z.write(javaClass.classLoader.getResourceAsStream(swapper)!!.readAllBytes())
            z.putNextEntry(ZipEntry("pad"))
            // Seeded padding makes the bytes, and so newSha, the same in every test instance.
            z.write(Random(1).nextBytes(120_000))
        }
    }.toByteArray()

    /**
     * Lowercase hex with two digits per byte, 64 characters, which is the form the channel's
     * checksum file serves.
     */
    private val newSha = MessageDigest.getInstance("SHA-256").digest(newJar).joinToString("") { "%02x".format(it) }

    init {
        Files.createDirectories(installed.parent)
        Files.write(installed, oldJar)
    }

    @AfterEach
    fun stop() {
        // Kills any game a failed assertion left running; stop(0) closes the channel without
        // waiting.
        games.forEach { it.destroyForcibly() }
        channel?.stop(0)
    }

    /** Serves the update channel's three files; returns its address. */
    private fun channel(version: String, sha: String): String {
        // The version gets a trailing newline as a text file would, and the jar is added as raw
        // bytes.
        val files = mapOf("citylink-version.txt" to "$version\n", "citylink-sha256.txt" to sha).mapValues { it.value.toByteArray() } +
            ("citylink.jar" to newJar)
        // Port 0 lets the system choose a free port, which is read back from address to build the
        // URL.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/")
            hits += name
            val body = files[name]
            // For an unknown name a length of -1 means no body, so the 404 is sent with nothing to
            // write.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        s.start()
        channel = s
        // Returns the ready -D option rather than the bare address, so callers pass it straight
        // into Game.
        return "-Dcitylink.updateUrl=http://127.0.0.1:${s.address.port}"
    }

    /** The launcher as the player starts it; stdin takes its commands, stdout is kept line by line. */
    private inner class Game(vararg props: String) {
        val lines = CopyOnWriteArrayList<String>()
        /**
         * Uses the test JVM's classpath, so the launcher and the mod come from the current build;
         * stderr is discarded, so only stdout lines are matched.
         */
        val p: Process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "-Dfabric.gameDir=${dir.resolve("game")}") +
            props + "host.Launcher").redirectError(ProcessBuilder.Redirect.DISCARD).start().also { games += it }

        /**
         * A daemon thread drains stdout all the time, so the child never blocks on a full pipe and
         * the reader does not keep the test JVM alive.
         */
        init { thread(isDaemon = true) { p.inputStream.bufferedReader().forEachLine { lines += it } } }

        /**
         * Flushes after every command, so the child sees it at once.
         */
        fun send(cmd: String) = p.outputStream.run { write("$cmd\n".toByteArray()); flush() }

        /** The first line: the screen the game started on. */
        fun started(): String {
            eventually("the start") { lines.any { it.startsWith("started:") } }
            return lines.first { it.startsWith("started:") }
        }

        /**
         * Ticks and prints until a frame holds [text]; returns that line. Each frame is printed twice, so the
         * first print is complete once the second begins, and no print is left behind a later command.
         */
        fun await(text: String): String {
            var hit: String? = null
            eventually("'$text' shown") {
                // Only lines printed after this round count, so an old frame cannot satisfy a new
                // wait.
                val from = lines.size
                send("tick 1"); send("print"); send("print")
                eventually("a frame") { lines.drop(from).count { it.startsWith("screen ") } >= 2 }
                hit = lines.drop(from).firstOrNull { text in it }
                hit != null
            }
            return hit!!
        }

        /** Clicks the text [text] as the screen drew it. */
        fun clickText(text: String) {
            // Takes x and y from the printed "text x,y " field and clicks 4 to the right of and 3
            // below that point, inside the drawn text; the !! throws if the line has no such
            // field.
            val (x, y) = Regex("""text (-?\d+),(-?\d+) """).find(await(text))!!.destructured
            send("click ${x.toInt() + 4} ${y.toInt() + 3}")
        }
    }

    /**
     * Polls every 50 ms for up to 30 s, then fails with a message naming what was awaited.
     */
    private fun eventually(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not within 30 s: $what")
            Thread.sleep(50)
        }
    }

    /**
     * A missing staging directory counts as empty, so cases that never stage a file can still
     * compare against an empty list.
     */
    private fun stagedFiles() = if (Files.isDirectory(staging)) Files.list(staging).use { s -> s.map { it.fileName.toString() }.toList() } else emptyList()

    @Test
    fun `a newer version is downloaded, checked and put in place of the installed jar when the game ends`() {
        val g = Game("-Dfabric.modOrigin=$installed", channel("1.2.0", newSha))
        // With the origin set and a newer version on the channel, the game starts on the update
        // screen.
        assertTrue(g.started().endsWith("UpdateScreen"))
        g.await("Update bereit:  v1.0.0  →  v1.2.0")
        // The download is staged under its version's name before any swap happens.
        assertEquals(listOf("citylink-1.2.0.jar"), stagedFiles())
        g.clickText("SPIEL NEU STARTEN")
        assertTrue(g.p.waitFor(30, TimeUnit.SECONDS), "the restart button ends the game")
        // Only after the process has exited is the installed jar replaced and the staging
        // directory emptied.
        assertArrayEquals(newJar, Files.readAllBytes(installed))
        assertEquals(emptyList<String>(), stagedFiles())
    }

    @Test
    fun `a jar that does not match the checksum is refused, a retry and the server's hello check again, and the player can go on`() {
        val g = Game("-Dfabric.modOrigin=$installed", channel("1.2.0", "0".repeat(64)))
        g.await("Download beschädigt")
        g.clickText("Erneut versuchen")
        g.await("Download beschädigt")
        // Two fetches of the jar, one from the first start and one from the retry.
        assertEquals(2, hits.count { it == "citylink.jar" })
        assertEquals(emptyList<String>(), stagedFiles(), "the refused download is deleted")
        g.clickText("Ohne Update weiter")
        g.await("screen net.minecraft.class_412")
        g.send("join")
        // A hello that names latestVersion makes the client check the channel again, which shows
        // up as a third jar request.
        g.send("""server {"t":"hello","enabled":true,"latestVersion":"1.2.0"}""")
        eventually("a third download") { hits.count { it == "citylink.jar" } == 3 }
        g.send("quit")
        assertTrue(g.p.waitFor(30, TimeUnit.SECONDS))
        // Every download failed the checksum, so the installed jar keeps its old bytes after
        // quitting.
        assertArrayEquals(oldJar, Files.readAllBytes(installed))
    }

    @Test
    fun `outside a jar the updater stays off and the first start connects at once, an equal version downloads nothing and cancelling its connect leads to the title screen, and versions compare by number`() {
        val url = channel("1.0.0", newSha)
        // Without fabric.modOrigin the updater stays off, so the start goes straight to class_412
        // and the channel receives no request at all.
        val g = Game(url)
        assertTrue(g.started().endsWith("class_412"))
        g.send("quit")
        assertTrue(g.p.waitFor(30, TimeUnit.SECONDS))
        assertEquals(emptyList<String>(), hits)
        // With an origin but the same version on the channel, only the version file is fetched.
        val g2 = Game("-Dfabric.modOrigin=$installed", url)
        g2.await("screen net.minecraft.class_412")
        g2.send("press ESCAPE")
        g2.await("screen gg.renlenia.phone.ui.MrpTitleScreen")
        assertEquals(listOf("citylink-version.txt"), hits)
        // The asserted pairs compare by number: 1.10.0 beats 1.9.9 because 10 > 9, and 1.2.1 beats
        // 1.2. Neither 1.2 against 1.2.0 nor 1.2.0 against 1.10 counts as newer.
        assertTrue(AutoUpdater.isNewer("1.10.0", "1.9.9") && AutoUpdater.isNewer("1.2.1", "1.2"))
        assertFalse(AutoUpdater.isNewer("1.2", "1.2.0") || AutoUpdater.isNewer("1.2.0", "1.10"))
    }

    @Test
    fun `the swap helper waits for the game to end, then puts the staged jar in place of the old one`() {
        val staged = dir.resolve("citylink-1.2.0.jar")
        Files.write(staged, newJar)
        // sleep 1 gives a process that ends by itself after about a second; its pid is what the
        // swap helper waits on.
        val game = ProcessBuilder("sleep", "1").start()
        // As AutoUpdater starts it when the running jar cannot be replaced directly.
        val swapper = ProcessBuilder(java, "-cp", "$staged", "gg.renlenia.phone.update.UpdateSwapper", "${game.pid()}", "$installed", "$staged")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // The helper takes the pid, the target path and the staged path as arguments, and it must
        // exit with status 0.
        assertTrue(swapper.waitFor(30, TimeUnit.SECONDS))
        assertEquals(0, swapper.exitValue())
        assertFalse(game.isAlive, "the swap waited for the game")
        assertArrayEquals(newJar, Files.readAllBytes(installed))
        assertFalse(Files.exists(staged))
    }
}
