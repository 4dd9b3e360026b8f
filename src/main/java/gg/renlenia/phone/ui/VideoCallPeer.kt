package gg.renlenia.phone.ui

import java.util.UUID
import net.minecraft.class_12079
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_7920
import net.minecraft.class_8685

/**
 * Zeigt die Gegenseite des Videoanrufs als 3D-Figur.
 *
 * Quelle der Figur: steht die andere Person live in der Welt, wird
 * IHR Spieler selbst gerendert. Sonst wird eine eigene Avatar-Figur
 * mit ihrem Skin aus dem HeadCache gerendert.
 */
object VideoCallPeer {

    private val skins = HashMap<String, class_8685>()
    private var dummy: PeerPlayer? = null

    fun render(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, uuid: String): Boolean {
        // An empty id cannot be a peer, so nothing is drawn and the caller gets false.
        if (uuid.isEmpty()) return false
        val level = class_310.method_1551().field_1687 ?: return false
        return try {
            // An id that does not parse is treated as "not live in the world" and skips to the
            // avatar path.
            val uu = runCatching { UUID.fromString(uuid) }.getOrNull()
            val live = uu?.let { level.method_18456().firstOrNull { p -> p.method_5667() == it } }
            if (live != null) {
                PreviewMannequin.renderEntityFixed(g, x0, y0, x1, y1, 0f, live)
                return true
            }
            // Kein Live-Ziel: Avatar-Figur mit ihrem Skin.
            val loc = HeadCache.locFor(uuid)
            if (loc == null) {
                // Skin anfordern, bis dahin nichts rendern.
                HeadCache.request(uuid)
                return false
            }
            // One skin object per uuid, kept for the life of the object; entries are never
            // removed.
            val sk = skins.getOrPut(uuid) {
                class_8685.method_74884(
                    class_12079.class_12080(loc, "mrp_phone"), null, null, class_7920.field_41122
                )
            }
            // Figur wiederverwenden, solange sie zur aktuellen Welt gehört.
            val d = dummy?.takeIf { it.method_73183() === level } ?: PeerPlayer(level).also { dummy = it }
            d.peerSkin = sk
            PreviewMannequin.renderEntityFixed(g, x0, y0, x1, y1, 0f, d)
            true
        } catch (_: Throwable) { false }
    }
}
