package gg.renlenia.phone.ui

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_12079
import net.minecraft.class_1309
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_490
import net.minecraft.class_7920
import net.minecraft.class_8685
import org.joml.Quaternionf
import org.joml.Vector3f

/** Vorschau-Figur fuer die Garderobe: rendert einen Dummy-Spieler mit dem vom Server
 *  geschickten Vorschau-Skin. */
object PreviewMannequin {
    private var tex: class_1043? = null

    private var skin: class_8685? = null
    private var seq = -1
    private var dummy: PreviewPlayer? = null
    private val LOC: class_2960 = class_2960.method_60655("mrp_phone", "wardrobe_preview")

    /** Sequenz und Vorschau-Skin zuruecksetzen. */
    fun reset() { seq = -1; skin = null }

    /** Nimmt ein Vorschau-Skin als PNG-Bytes an; aeltere Sequenznummern werden verworfen. */
    fun receive(png: ByteArray, s: Int) {
        // Equal sequence numbers are accepted, so a repeat of the current sequence replaces the
        // texture.
        if (s < seq) return // alt
        runCatching {
            val img = class_1011.method_49277(png)
            val t = class_1043({ "mrp_phone_wardrobe_preview" }, img)
            // If decoding or registration throws, runCatching leaves tex, seq and skin unchanged.
            class_310.method_1551().method_1531().method_4616(LOC, t)
            // Alte Textur erst nach dem Registrieren der neuen freigeben.
            tex?.close()
            tex = t
            seq = s
            // The skin points at LOC, so later previews only swap the texture behind the same id.
            skin = class_8685.method_74884(
                class_12079.class_12080(LOC, "mrp_phone"),
                null,
                null,
                class_7920.field_41122
            )
        }
    }

    fun ready(): Boolean = skin != null

    /** Rendert den Dummy mit dem Vorschau-Skin. false, solange noch kein Skin da ist oder das Rendern scheitert. */
    fun render(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, angleDeg: Float): Boolean {
        val sk = skin ?: return false
        val level = class_310.method_1551().field_1687 ?: return false
        return runCatching {
            // Dummy wiederverwenden, solange er zur aktuellen Welt gehoert.
            val player = dummy?.takeIf { it.method_73183() === level } ?: PreviewPlayer(level).also { dummy = it }
            player.previewSkin = sk
            renderEntityFixed(g, x0, y0, x1, y1, angleDeg, player)
            true
        }.getOrDefault(false)
    }

    /** Rendert die Figur mit festem Drehwinkel statt der Maus zu folgen; die Rotationen der
     *  Entity werden danach wiederhergestellt. */
    fun renderEntityFixed(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, angleDeg: Float, e: class_1309) {
        // 180 turns the figure to face the viewer; angleDeg 30 gives yaw 210.
        val yaw = 180f + angleDeg // Grunddrehung + Drehwinkel
        // Rotationen sichern, nach dem Rendern zurueckschreiben
        val sB = e.field_6283; val sY = e.method_36454(); val sX = e.method_36455(); val sH = e.field_6241; val sHO = e.field_6259; val sBO = e.field_6220
        e.field_6283 = yaw; e.field_6220 = yaw
        e.method_36456(yaw); e.method_36457(0f); e.field_6241 = yaw; e.field_6259 = yaw // Blick statisch, unbewegt
        // A zero or negative value would divide by zero or flip the size, so it is replaced by 1.
        val base = runCatching { e.method_55693() }.getOrDefault(1f).let { if (it <= 0f) 1f else it }
        // Height 200 with base 1 gives 60; small boxes keep at least 20.
        val scale = ((y1 - y0) * 0.3f / base).coerceAtLeast(20f)
        val flip = Quaternionf().rotateZ(Math.PI.toFloat()) // aufrecht
        // Anfasspunkt ~Mitte-Koerper statt Fuessen → die Figur sitzt mittig im Bildausschnitt
        val translate = Vector3f(0f, e.method_17682() / 2f, 0f)
        // Rendering errors are swallowed so that the saved rotations below are always restored.
        runCatching { class_490.method_48472(g, x0, y0, x1, y1, scale, translate, flip, Quaternionf(), e) }
        e.field_6283 = sB; e.field_6220 = sBO; e.method_36456(sY); e.method_36457(sX); e.field_6241 = sH; e.field_6259 = sHO
    }
}
