package gg.renlenia.phone.ui

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import org.slf4j.LoggerFactory

/**
 * Crash-Schutz fürs Rendering.
 *
 * run {} fängt jede Exception/Error, schaltet JENES Feature kalt (und nur das)
 * und loggt den Stacktrace beim ersten Mal vollständig, danach nur noch kurz.
 * Alles andere rendert weiter.
 */
object RenderGuard {
    private val log = LoggerFactory.getLogger("citylink-render")
    private const val COOLDOWN_MS = 60_000L
    // 60 s Kaltschaltung statt Dauer: nach Ablauf wird es von selbst wieder
    // versucht; kommt der Fehler zurück, gibt's eine neue Meldung.
    @PublishedApi
    internal val until = ConcurrentHashMap<String, Long>()

    /**
     * Every Throwable is caught, Errors included, so one failing feature never stops the rest of
     * the frame; a disabled name returns before block runs.
     */
    inline fun run(name: String, block: () -> Unit) {
        if (!enabled(name)) return
        try {
            block()
        } catch (t: Throwable) {
            fail(name, t)
        }
    }

    @JvmStatic
    fun enabled(name: String): Boolean {
        val u = until[name] ?: return true
        // Still cooling down: the feature stays dark until its deadline passes.
        if (System.currentTimeMillis() < u) return false
        // Removing the entry on expiry makes the next call take the fast path without a clock
        // read.
        until.remove(name) // Ablauf: erneut versuchen
        return true
    }

    /** Für Stellen, die run { } nicht umspannen kann. */
    @JvmStatic
    fun fail(name: String, t: Throwable) {
        // Each failure pushes the deadline to now plus 60 s, even while already cooling down.
        until[name] = System.currentTimeMillis() + COOLDOWN_MS
        // Counts per name for the whole session, never reset on recovery, so only the very first
        // failure logs a full stack trace.
        val n = fails.merge(name, 1, Int::plus) ?: 1
        if (n == 1) {
            log.error("[CityLink] Anzeige '$name' für 60 s abgeschaltet — Fehler im Renderpfad (bitte melden):", t)
        } else {
            log.warn("[CityLink] Anzeige '$name' erneut abgeschaltet (#$n): ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private val fails = ConcurrentHashMap<String, Int>()
}
