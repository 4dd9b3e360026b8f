package gg.renlenia.phone.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;

/**
 * Tauscht die Mod-Jar aus, sobald der Spielprozess beendet ist.
 *
 * <p>Aufruf: {@code <pid> <oldJar> <newJar>}. Wartet bis zu fünf Minuten darauf,
 * dass der Prozess {@code pid} endet, und kopiert dann die neue Jar über die alte.
 * Klappt das nicht, bleibt die neue Jar liegen.
 */
public final class UpdateSwapper {

    public static void main(String[] args) {
        if (args.length < 3) { System.out.println("usage: <pid> <oldJar> <newJar>"); System.exit(2); }
        // A pid that cannot be parsed becomes -1; the process then counts as not alive, and the
        // swap starts at once.
        long pid; try { pid = Long.parseLong(args[0]); } catch (NumberFormatException e) { pid = -1; }
        Path oldJar = Path.of(args[1]);
        Path newJar = Path.of(args[2]);

        log("warte auf Prozess " + pid + " …");
        // Five minutes, which at 500 ms per poll is about 600 tries.
        long deadline = System.currentTimeMillis() + 5 * 60_000L;
        Exception last = null;
        while (System.currentTimeMillis() < deadline) {
            // A pid that no longer exists is treated as a process that has ended.
            boolean alive = (pid > 0) && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
            if (!alive) {
                try {
                    // For example, app.jar gets the backup app.jar.old next to it.
                    Path backup = oldJar.resolveSibling(oldJar.getFileName() + ".old");
                    Files.deleteIfExists(backup);
                    // lässt sich die alte Jar nicht löschen, wird sie weggeschoben
                    if (Files.exists(oldJar)) {
                        try { Files.delete(oldJar); }
                        catch (Exception ex) { Files.move(oldJar, backup, StandardCopyOption.REPLACE_EXISTING); }
                    }
                    // On some platforms a delete can be pending while the file still exists;
                    // copying now would fail or mix files, so this try is retried.
                    if (Files.exists(oldJar)) throw new IOException("alte Jar noch vorhanden (delete pending?)");
                    Files.copy(newJar, oldJar, StandardCopyOption.REPLACE_EXISTING);
                    // Vollständigkeit über die Dateigröße prüfen
                    if (Files.size(oldJar) != Files.size(newJar)) throw new IOException("Kopie unvollständig");
                    // Cleanup failures are ignored because the swap has already succeeded by this
                    // point.
                    try { Files.deleteIfExists(newJar); } catch (Exception ignore) {}
                    try { Files.deleteIfExists(backup); } catch (Exception ignore) {}
                    log("eingesetzt: " + oldJar); System.exit(0);
                } catch (Exception e) { last = e; }
            }
            // Sleep also runs after a failed swap, so retries happen at most twice a second.
            sleep(500);
        }
        log("Tausch nicht geschafft: " + last + " — neue Jar bleibt in " + newJar.getParent());
        System.exit(1);
    }

    /**
     * An interrupt only shortens one wait; the deadline still bounds the loop.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignore) {} }
    private static void log(String s) { System.out.println("[CityLink-Update] " + LocalDateTime.now() + "  " + s); }

    private UpdateSwapper() {}
}
