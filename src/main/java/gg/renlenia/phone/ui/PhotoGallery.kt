package gg.renlenia.phone.ui

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310

/**
 * In-memory cache of phone photos, backed by a persistent directory
 * (`config/4blocks-photos/<id>.png`) so photos survive relogs. Each photo keeps its
 * raw PNG bytes plus a registered texture id. Disk I/O is best-effort — the
 * in-memory list is always the source of truth once loaded.
 */
object PhotoGallery {
    const val MAX = 30

    data class Photo(
        val id: Long,
        val texId: class_2960,
        val png: ByteArray,
        val w: Int = 1,
        val h: Int = 1,
    ) {
        /** Width/height ratio, or 1 when the height is not positive. */
        val aspect: Float get() = if (h > 0) w.toFloat() / h else 1f

        // Photos are identified by id alone.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Photo) return false
            return id == other.id
        }

        override fun hashCode(): Int = id.hashCode()
    }

    private val seq = AtomicLong(0)
    private val photos = ArrayDeque<Photo>() // newest first
    private val dir: java.nio.file.Path by lazy {
        FabricLoader.getInstance().configDir.resolve("4blocks-photos")
    }
    private var loaded = false

    /** Lazily load persisted photos (newest first, at most [MAX]) into textures once. */
    @Synchronized
    private fun ensureLoaded() {
        if (loaded) return
        // Set before any I/O so a failed load is never retried; later calls keep whatever was
        // read.
        loaded = true
        runCatching {
            // A missing directory has nothing to load, so it is created and the load ends with an
            // empty gallery.
            if (!Files.exists(dir)) { Files.createDirectories(dir); return }
            val mc = class_310.method_1551()
            // Sorting descending by id and appending keeps the deque newest first, matching the
            // order used by add.
            Files.newDirectoryStream(dir, "*.png").use { it.toList() }
                .sortedByDescending { it.fileName.toString().removeSuffix(".png").toLongOrNull() ?: 0L }
                .take(MAX)
                .forEach { p ->
                    runCatching {
                        // Files whose stem is not a number are skipped; in the sort above they
                        // rank as id 0, after every numbered file.
                        val id = p.fileName.toString().removeSuffix(".png").toLongOrNull()
                            ?: return@forEach
                        // Raises the counter to the highest persisted id so new photos never reuse
                        // a file name on disk.
                        if (id > seq.get()) seq.set(id)
                        val png = Files.readAllBytes(p)
                        val img = class_1011.method_49277(png)
                        val tex = class_1043({ "mrp_phone_photo_$id" }, img)
                        val loc = class_2960.method_60655("mrp_phone", "photo/$id")
                        mc.method_1531().method_4616(loc, tex)
                        // The outer runCatching around each file means one unreadable PNG skips
                        // only that photo.
                        photos.addLast(Photo(id, loc, png, img.method_4307(), img.method_4323()))
                    }
                }
        }
    }

    @Synchronized fun all(): List<Photo> { ensureLoaded(); return photos.toList() }
    @Synchronized fun count(): Int { ensureLoaded(); return photos.size }

    /** Register a photo from raw PNG bytes. Persists to disk. */
    @Synchronized
    fun add(png: ByteArray): Photo {
        ensureLoaded()
        val mc = class_310.method_1551()
        // Ids increase strictly, so a larger id always means a newer photo.
        val id = seq.incrementAndGet()
        val img = class_1011.method_49277(png)
        val tex = class_1043({ "mrp_phone_photo_$id" }, img)
        val loc = class_2960.method_60655("mrp_phone", "photo/$id")
        mc.method_1531().method_4616(loc, tex)
        val photo = Photo(id, loc, png, img.method_4307(), img.method_4323())
        photos.addFirst(photo)
        // persist (best-effort)
        runCatching {
            if (!Files.exists(dir)) Files.createDirectories(dir)
            Files.write(dir.resolve("$id.png"), png)
        }
        // evict oldest beyond cap
        while (photos.size > MAX) {
            val old = photos.removeLast()
            mc.method_1531().method_4615(old.texId)
            runCatching { Files.deleteIfExists(dir.resolve("${old.id}.png")) }
        }
        return photo
    }

    /** Delete every photo (in-memory, textures, and on-disk files). */
    @Synchronized
    fun clear() {
        val mc = class_310.method_1551()
        // Textures are released before the list is emptied, since the ids are only reachable
        // through it.
        photos.forEach { mc.method_1531().method_4615(it.texId) }
        photos.clear()
        runCatching {
            if (Files.exists(dir)) {
                // Deletes every PNG in the folder, including ones never loaded because they
                // exceeded MAX.
                Files.newDirectoryStream(dir, "*.png").use { s ->
                    for (f in s) Files.deleteIfExists(f)
                }
            }
        }
    }
}
