package gg.renlenia.phone.update

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_5250
import org.slf4j.LoggerFactory
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

/**
 * CityLink-Auto-Updater.
 *
 * Prueft die oeffentliche Version und laedt ein neueres `citylink.jar` herunter.
 * Die neue Version laeuft nicht sofort \u2014 sie wird beim Beenden des Spiels
 * automatisch eingesetzt.
 *
 * Dateien im Kanal:
 *   citylink-version.txt  \u2192 Versionsnummer als eine Zeile Text
 *   citylink-sha256.txt   \u2192 "<64-hex>" fuer Manipulationsschutz
 *   citylink.jar          \u2192 die Mod-Jar
 *
 * Der Kanal laesst sich umstellen mit
 *   -Dcitylink.updateUrl=<url>
 *
 * Download landet in <gameDir>/citylink-update/. Die alte Jar bleibt unangetastet,
 * bis das Spiel beendet wird; ein Shutdown-Hook swappt dann (alte Jar \u2192 .old,
 * neue rein). Mit `-Dcitylink.noUpdate`, der Datei citylink-no-autoupdate im
 * Spielordner oder in der Entwicklungsumgebung ist der Updater ausgeschaltet.
 */
object AutoUpdater {

    private val log = LoggerFactory.getLogger("CityLink/Update")

    /** Update-Kanal, per -Dcitylink.updateUrl ueberschreibbar. */
    private val baseUrl: String =
        (System.getProperty("citylink.updateUrl")?.trim().takeUnless { it.isNullOrBlank() }
            ?: "https://updates.example/download").trimEnd('/')

    enum class State { IDLE, DISABLED, CHECKING, UP_TO_DATE, DOWNLOADING, READY, FAILED }

    /**
     * These fields are written by the update thread and read from the game thread, hence volatile.
     */
    @Volatile var state: State = State.IDLE; private set
    @Volatile var remoteVersion: String? = null; private set
    @Volatile var installedVersion: String = "0.0.0"; private set
    @Volatile var error: String? = null; private set
    @Volatile var bytesDone: Long = 0; private set
    @Volatile var bytesTotal: Long = -1; private set
    @Volatile var checkStartedAt: Long = 0L; private set

    /** 0f..1f  \u2013 negativ, wenn keine Content-Length bekannt ist. */
    val progress: Float
        get() = if (bytesTotal <= 0) -1f else (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f)

    @Volatile private var installedJar: Path? = null
    @Volatile private var stagedJar: Path? = null
    /** Merker, ob der Fehler-Bildschirm bereits weggeklickt wurde. */
    @Volatile private var failureAcknowledged = false

    private val running = AtomicBoolean(false)
    private val hookRegistered = AtomicBoolean(false)
    /**
     * The client is built only when the first request is sent, so a disabled updater never creates
     * one.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
    }

    /**
     * Catches every Throwable so a broken updater only disables itself and never stops startup.
     */
    fun start() {
        try {
            installedVersion = FabricLoader.getInstance().getModContainer("mrp_phone")
                .map { it.metadata.version.friendlyString }.orElse("0.0.0")

            val why = disabledReason()
            if (why != null) {
                state = State.DISABLED
                log.info("Auto-Update aus: $why")
                return
            }
            check()
        } catch (t: Throwable) {
            state = State.DISABLED
            log.warn("Auto-Update konnte nicht starten: ${t.message}")
        }
    }

    /** Gruende, den Updater zu deaktivieren (Dev-Flag, Dev-Umgebung, Nicht-Jar). */
    private fun disabledReason(): String? {
        val loader = FabricLoader.getInstance()
        if (loader.isDevelopmentEnvironment) return "Entwicklungsumgebung"
        if (System.getProperty("citylink.noUpdate") != null) return "-Dcitylink.noUpdate gesetzt"
        if (Files.exists(loader.gameDir.resolve("citylink-no-autoupdate"))) return "citylink-no-autoupdate im Spielordner"
        val jar = loader.getModContainer("mrp_phone").flatMap { Optional.ofNullable(it.origin.paths.firstOrNull()) }.orElse(null)
            ?: return "eigene Jar nicht gefunden"
        val abs = try { jar.toAbsolutePath().normalize() } catch (_: Throwable) { return "eigene Jar nicht auflösbar" }
        if (!Files.isRegularFile(abs) || !abs.fileName.toString().lowercase(Locale.ROOT).endsWith(".jar")) {
            return "läuft nicht aus einer Jar ($abs)"
        }
        installedJar = abs
        // Reste aus frueheren Updates wegraeumen; Fehler (z. B. gesperrte Dateien)
        // werden ignoriert.
        runCatching { Files.deleteIfExists(abs.resolveSibling("${abs.fileName}.old")) }
        // A staged jar named after the running version means an earlier swap already put it in
        // place, so it is removed.
        runCatching {
            val staleStaged = loader.gameDir.resolve("citylink-update")
                .resolve("citylink-$installedVersion.jar")
            Files.deleteIfExists(staleStaged)
        }
        return null
    }

    /** Prueft im Hintergrund. Idempotent: laeuft nur, wenn nicht schon ein Check laeuft. */
    fun check() {
        // READY returns early so a repeated check cannot start a second download or replace the
        // staged jar the shutdown hook will install.
        if (state == State.DISABLED || state == State.READY) return
        // Only one worker thread runs at a time. The flag is cleared in the thread's finally
        // block, so a thrown error still allows a later check.
        if (!running.compareAndSet(false, true)) return
        state = State.CHECKING
        error = null
        checkStartedAt = System.currentTimeMillis()
        Thread({
            try { runCheck() }
            catch (t: Throwable) { fail("Unerwarteter Fehler: ${t.message ?: t.javaClass.simpleName}", t) }
            finally { running.set(false) }
        }, "CityLink-Update").apply { isDaemon = true }.start()
    }

    private fun runCheck() {
        // A missing, non-2xx or malformed version file is treated as up to date, not as a failure,
        // so an unreachable channel shows no error.
        val remoteVersionText = fetchText("$baseUrl/citylink-version.txt")?.trim()?.takeIf { looksLikeVersion(it) }
            ?: run {
                state = State.UP_TO_DATE
                log.info("Keine Versionsauskunft vom öffentlichen Kanal — laufe mit $installedVersion weiter.")
                return
            }
        remoteVersion = remoteVersionText
        // Example: remote "1.10" against installed "1.9" is newer because parts compare as numbers
        // (10 > 9). "1.2" against "1.2.0" is not newer.
        if (!isNewer(remoteVersionText, installedVersion)) {
            state = State.UP_TO_DATE
            log.info("CityLink $installedVersion ist aktuell (öffentlich: $remoteVersionText).")
            return
        }

        val root = FabricLoader.getInstance().gameDir
        val staging = root.resolve("citylink-update")
        Files.createDirectories(staging)

        val versionedJar = staging.resolve("citylink-$remoteVersionText.jar")

        // Schon bereit? (z. B. frueher geladen, jetzt neu gestartet) \u2192 kein Download.
        val expectedSha = fetchText("$baseUrl/citylink-sha256.txt")
            ?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.length == 64 }
        // Example: if citylink-1.4.0.jar is already in staging from an earlier run and verifies,
        // it is reused without a download.
        if (Files.isRegularFile(versionedJar) && verify(versionedJar, remoteVersionText, expectedSha)) {
            log.info("Update $remoteVersionText lag schon bereit (verifiziert).")
            ready(versionedJar)
            return
        }

        state = State.DOWNLOADING
        // Resets progress so the screen does not show the previous download's numbers.
        bytesDone = 0; bytesTotal = -1

        // In eine .part-Datei laden, damit ein Abbruch nie eine halbe Jar hinterlaesst.
        val tmp = staging.resolve("citylink-$remoteVersionText.jar.part")
        log.info("Lade CityLink $remoteVersionText (installiert: $installedVersion) …")
        download("$baseUrl/citylink.jar", tmp)

        if (!verify(tmp, remoteVersionText, expectedSha)) {
            runCatching { Files.deleteIfExists(tmp) }
            fail("Download beschädigt (Prüfsumme/Inhalt passt nicht) — alte Version bleibt.", null)
            return
        }
        // The verified file gets its versioned name only through this atomic move, so a file under
        // that name is always complete and passed verify(). That lets the reuse check at the top
        // of runCheck trust it.
        Files.move(tmp, versionedJar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

        // Nur die neue Version im Staging lassen \u2013 aeltere Reste werden entfernt.
        runCatching {
            Files.list(staging).use { s ->
                s.filter { it != versionedJar && it.fileName.toString().let { n -> n.startsWith("citylink-") && (n.endsWith(".jar") || n.endsWith(".part")) } }
                    .forEach { runCatching { Files.deleteIfExists(it) } }
            }
        }
        ready(versionedJar)
    }

    private fun ready(staged: Path) {
        stagedJar = staged
        state = State.READY
        installOnExit()
        log.info("CityLink $remoteVersion bereit — wird beim Beenden eingesetzt (${installedJar?.fileName}).")
        // Best-Effort: Chat-Hinweis, damit der Spieler das Update sofort bemerkt.
        // Laeuft auf dem Client-Thread.
        runCatching {
            val mc = class_310.method_1551()
            mc.execute {
                // Without this, the chat hint is dropped instead of being queued for later.
                if (mc.field_1724 == null) return@execute   // nur mit Spieler in der Welt
                val v = remoteVersion ?: return@execute
                val msg: class_5250 = class_2561.method_43470("[updates.example] ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470("CityLink v${installedVersion} \u2192 v${v} ist geladen \u2014 ").method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470("wird beim nächsten Spielstart installiert.").method_27692(class_124.field_1060))
                mc.field_1705.method_1743().method_1812(msg)
            }
        }
    }

    /**
     * Clearing the acknowledgement makes every new failure show again.
     */
    private fun fail(msg: String, t: Throwable?) {
        error = msg
        state = State.FAILED
        failureAcknowledged = false
        if (t != null) log.warn("Auto-Update fehlgeschlagen: $msg", t) else log.warn("Auto-Update fehlgeschlagen: $msg")
    }

    // ---------------------------------------------------------------- HTTP

    private fun request(url: String): HttpRequest =
        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
            .header("User-Agent", "CityLink/$installedVersion")
            // Kein Cache zwischen Updater und Kanal.
            .header("Cache-Control", "no-cache")
            .GET().build()

    private fun fetchText(url: String): String? = try {
        // Any exception counts the same as a non-2xx status and returns null.
        val r = http.send(request(url), HttpResponse.BodyHandlers.ofString())
        if (r.statusCode() in 200..299) r.body() else null
    } catch (_: Throwable) { null }

    private fun download(url: String, part: Path) {
        val r = http.send(request(url), HttpResponse.BodyHandlers.ofInputStream())
        // The IOException reaches the catch in check(), which calls fail().
        if (r.statusCode() !in 200..299) throw IOException("HTTP ${r.statusCode()} beim Laden der Jar")
        // Without Content-Length, bytesTotal stays -1 and progress reports -1.
        bytesTotal = r.headers().firstValueAsLong("Content-Length").orElse(-1L)
        r.body().use { inp ->
            Files.newOutputStream(part).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Written only by the update thread. The volatile field lets the screen read
                    // the current count.
                    bytesDone += n
                }
            }
        }
    }

    // --------------------------------------------------------- Verifikation

    /**
     * Ist die Datei eine CityLink-Jar derselben Version? Prueft (1) SHA-256
     * gegen den Hash-Sidecar, (2) parst die zip und schaut nach
     * `mrp_phone` + der erwarteten Version in `fabric.mod.json`. Der zweite
     * Check schuetzt auch, wenn der Sidecar fehlt oder unleserlich ist.
     */
    private fun verify(file: Path, version: String, expectedSha: String?): Boolean {
        // Files under 100 000 bytes are rejected before any hashing or zip parsing.
        if (!Files.isRegularFile(file) || Files.size(file) < 100_000) return false
        // Without a 64-character sidecar hash, only the fabric.mod.json check below decides.
        if (expectedSha != null) {
            val actual = sha256(file)
            if (actual != expectedSha) {
                log.warn("Prüfsumme passt nicht für ${file.fileName}")
                return false
            }
        }
        return runCatching {
            ZipFile(file.toFile()).use { zip ->
                val entry = zip.getEntry("fabric.mod.json") ?: return@runCatching false
                val json = zip.getInputStream(entry).use { it.readAllBytes().toString(Charsets.UTF_8) }
                json.contains("\"mrp_phone\"") && json.contains("\"$version\"")
            }
        }.getOrDefault(false)
    }

    private fun sha256(file: Path): String {
        val md = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { inp ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = inp.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Lowercase hex, which matches the sidecar value lowercased in runCheck.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Accepts only digits and dots, so "v1.2" or "1.2-rc" from the channel count as no version
     * information.
     */
    private fun looksLikeVersion(s: String): Boolean =
        s.length in 1..32 && s.all { it.isDigit() || it == '.' } && s.any { it.isDigit() }

    /** Numerischer Vergleich der Versionsteile; fehlende Teile zaehlen als 0. */
    fun isNewer(a: String, b: String): Boolean {
        val pa = parts(a); val pb = parts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /**
     * Stops at the first character that is neither digit nor dot, and drops empty segments.
     * "1.2.3-beta" gives [1, 2, 3] and "1..2" gives [1, 2].
     */
    private fun parts(v: String): List<Int> =
        v.takeWhile { it.isDigit() || it == '.' }.split(".").mapNotNull { it.toIntOrNull() }

    // --------------------------------------------------------- Installation

    private fun installOnExit() {
        // The hook is registered at most once per process, however often ready() runs.
        if (!hookRegistered.compareAndSet(false, true)) return
        Runtime.getRuntime().addShutdownHook(Thread({ swapNow() }, "CityLink-Update-Swap"))
    }

    /**
     * Ersetzt die geladene Jar. Bevorzugt wird der direkte Kopie-Tausch.
     * Scheitert der, startet ein Tausch-Helfer (`UpdateSwapper`) aus der neuen
     * Jar mit derselben Java-Runtime, der auf das Prozess-Ende wartet und die
     * Jar dann ersetzt.
     */
    private fun swapNow() {
        // Without an own jar and a staged jar, the hook does nothing.
        val old = installedJar ?: return
        val staged = stagedJar ?: return
        if (!Files.isRegularFile(staged)) return
        val backup = old.resolveSibling("${old.fileName}.old")
        val copyOk = runCatching {
            Files.deleteIfExists(backup)
            // The old jar is moved aside first, so a failed copy can be rolled back from the
            // backup.
            Files.move(old, backup, StandardCopyOption.REPLACE_EXISTING)     // Backup (Rollback)
            // Kopie statt Move.
            Files.copy(staged, old, StandardCopyOption.REPLACE_EXISTING)
            // Sanity: stimmt die Zielgroesse \u2192 wirklich drauf geschrieben?
            if (Files.size(old) != Files.size(staged)) throw IOException(
                "Kopie unvollständig (${Files.size(old)} \u2260 ${Files.size(staged)} Bytes)"
            )
            // Aufraeumen. .old darf bleiben, wenn etwas sie kurz haelt
            // \u2013 beim naechsten Start entfernt disabledReason() sie.
            runCatching { Files.deleteIfExists(staged) }
            // The backup is removed only after the size check has passed.
            runCatching { Files.deleteIfExists(backup) }
            true
        }.getOrElse { e ->
            log.warn("Direkter Tausch fehlgeschlagen (${e.message}) — versuche Rückbau + Helfer.")
            // Wenn old unvollstaendig oder weg ist und backup existiert, wiederherstellen.
            runCatching {
                if (Files.exists(backup)) {
                    // A size mismatch means a partial copy. It is deleted so the backup can take
                    // its place.
                    if (Files.exists(old) && Files.size(old) != Files.size(staged)) Files.deleteIfExists(old)
                    if (!Files.exists(old)) Files.move(backup, old)
                }
            }
            false
        }
        if (copyOk) {
            log.info("CityLink $installedVersion → $remoteVersion eingesetzt: ${old.fileName}")
            return
        }

        // Direktkopie nicht moeglich \u2192 Tausch-Helfer anwerfen.
        runCatching {
            // If the current process command is unknown, java under java.home is used instead.
            val java = ProcessHandle.current().info().command().orElse(null)
                ?: Path.of(System.getProperty("java.home"), "bin",
                    if (isWindows()) "java.exe" else "java").toString()
            // Argumente: PID, old, staged.
            val logPath = staged.resolveSibling("swap.log")
            // The helper class is loaded from the staged jar itself. The staged file is not
            // deleted on this path because the helper still needs it.
            ProcessBuilder(
                java,
                "-cp", staged.toString(),
                "gg.renlenia.phone.update.UpdateSwapper",
                ProcessHandle.current().pid().toString(),
                old.toString(),
                staged.toString(),
            ).redirectErrorStream(true).redirectOutput(logPath.toFile()).start()
            log.info("Tausch-Helfer gestartet (wartet auf Prozess-Ende): ${old.fileName}")
        }.onFailure { e2 ->
            log.warn("Tausch-Helfer konnte nicht starten — Update bleibt in citylink-update/ und wird beim nächsten Start erneut versucht.", e2)
        }
    }

    private fun isWindows(): Boolean =
        System.getProperty("os.name", "").lowercase(Locale.ROOT).contains("win")

    /** Ob der Update-Screen gezeigt werden soll. */
    fun wantsScreen(): Boolean = when (state) {
        State.DOWNLOADING, State.READY -> true
        // Nur in den ersten Sekunden eines Checks zeigen.
        State.CHECKING -> System.currentTimeMillis() - checkStartedAt < 8_000
        // Fehler nur zeigen, solange der Spieler sie nicht weggeklickt hat und
        // eine neuere Version gemeldet wurde.
        State.FAILED -> !failureAcknowledged && remoteVersion != null
        else -> false
    }

    /** Merkt, dass der Spieler die Fehlermeldung bestaetigt hat. */
    fun acknowledgeFailure() {
        failureAcknowledged = true
    }

    /** Beendet Minecraft; der Shutdown-Hook swappt dann die Jars. */
    fun restartNow() {
        // Ending the game runs the shutdown hook, which installs the staged jar.
        runCatching { class_310.method_1551().method_1592() }
    }
}
