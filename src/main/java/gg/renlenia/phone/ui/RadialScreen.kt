package gg.renlenia.phone.ui

import net.minecraft.class_10799
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_490
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/** Radial emote wheel: pick an action by hovering and clicking, or with the number keys 1-8.
 *  Clicking the centre closes the wheel and sends "stopemote"; Escape just closes it.
 *
 *  Each slot shows the texture `textures/gui/emote/<id>.png`, and the hub shows a live preview
 *  of the local player for the hovered action. */
class RadialScreen private constructor(
    private val onSelect: (String) -> Unit,
    private val actions: List<Action>
) : class_437(class_2561.method_43470("Aktionen")) {

    private data class Action(val id: String, val label: String, val icon: Int)

    companion object {
        /** Icon codes for [drawIcon]. */
        const val IC_HANDSUP = 0
        const val IC_POINT = 1
        const val IC_SIT = 2
        const val IC_WAVE = 3
        const val IC_DANCE = 4
        /**
         * The codes are not contiguous, and drawIcon draws nothing for codes that have no branch.
         */
        const val IC_CROUCH = 6 // ducking silhouette
        const val IC_ROBOT = 8
        const val IC_BOUNCE = 9
        const val IC_SHUFFLE = 10
        const val IC_FLOSS = 11
        const val IC_WHIP = 12
        const val IC_WIRBEL = 13
        const val IC_KLATSCH = 14

        /** Main wheel. */
        private val MAIN_ACTIONS: List<Action> = listOf(
            Action("handsup", "Hände hoch", IC_HANDSUP),
            Action("point", "Zeigen", IC_POINT),
            Action("sit", "Hinsetzen", IC_SIT),
            Action("wave", "Winken", IC_WAVE),
            Action("dance", "Tanzen", IC_DANCE),
            Action("lie", "Hinlegen", IC_SIT),
        )
        private val LIE_ACTIONS: List<Action> = listOf(
            Action("lie_back", "Rücken", IC_SIT),
            Action("lie_belly", "Bauch", IC_SIT),
        )
        /** Dance wheel. */
        private val DANCE_ACTIONS: List<Action> = listOf(
            Action("dance", "Groove", IC_DANCE),
            Action("dance_robot", "Roboter", IC_ROBOT),
            Action("dance_bounce", "Sprungtanz", IC_BOUNCE),
            Action("dance_shuffle", "Wackeltanz", IC_SHUFFLE),
            Action("dance_floss", "Floss", IC_FLOSS),
            Action("dance_whip", "Whip", IC_WHIP),
            Action("dance_wirbel", "Wirbel", IC_WIRBEL),
            Action("dance_griddy", "Griddy", IC_DANCE),
        )

        fun main(onSelect: (String) -> Unit) = RadialScreen(onSelect, MAIN_ACTIONS)
        fun dances(onSelect: (String) -> Unit) = RadialScreen(onSelect, DANCE_ACTIONS)
        fun lies(onSelect: (String) -> Unit) = RadialScreen(onSelect, LIE_ACTIONS)

        // palette
        val ACCENT = -16089601          // 0xFF0A7DFF — hovered rim strip
        val ACCENT_DIM = -1442152961    // 0xAA0A7DFF — hovered segment fill
        val INK = -1                    // white
        val MUTED = -4603700            // 0xFFB9C0CC
        val RING = -15458246            // 0xFF14203A ring fill
        val RING_EDGE = -12993032       // 0xFF39BDF8 ring outlines
        val SEG_BG = -871492058         // 0xCC0E1626 wheel background
        val SEG_LINE = 872415231        // 0x33FFFFFF spoke line
        val SCRIM = -1341781486         // 0xB0060A12 — darken behind the wheel
    }

    /**
     * The value -1 means the cursor is not yet known, until the first render or mouse event.
     */
    private var mx = -1
    private var my = -1

    /** Segment under the cursor, or -1 if the cursor is in the centre circle or outside the wheel.
     *  Layout mirrors [method_25394]: segment 0 starts straight up, going clockwise. */
    private fun hoverIndex(): Int {
        val cx = field_22789 / 2.0
        val cy = field_22790 / 2.0
        val dx = mx - cx
        val dy = my - cy
        val dist = hypot(dx, dy)
        val rOuter = radiusOuter()
        // Inside 34% of the radius → centre zone; beyond 115% of the radius → outside the wheel.
        if (dist < rOuter * 0.34 || dist > rOuter * 1.15) return -1
        // atan2 measures from the +x axis, with y growing downward. Adding π/2 moves zero to
        // straight up, so the angle grows clockwise to match the draw order in method_25394.
        var ang = atan2(dy, dx) + PI / 2.0
        if (ang < 0) ang += 2 * PI
        val seg = 2 * PI / actions.size
        // The remainder by actions.size keeps the index in range when the angle rounds up to
        // exactly 2π. With 8 actions each segment spans 45°, so a cursor 50° clockwise from
        // straight up gives index 1.
        return (ang / seg).toInt() % actions.size
    }

    private fun radiusOuter(): Double {
        // A 30% share of the shorter screen side, clamped to 90..180. On a 1920×1080 screen it is
        // 324, clamped to 180; on 400×250 it is 75, raised to 90.
        return (minOf(field_22789, field_22790) * 0.30).coerceIn(90.0, 180.0)
    }

    /** Cursor inside the central dead zone (not on any segment). */
    private fun inCenterZone(): Boolean {
        val cx = field_22789 / 2.0
        val cy = field_22790 / 2.0
        val dx = mx - cx
        val dy = my - cy
        val dist = hypot(dx, dy)
        val rOuter = radiusOuter()
        return dist < rOuter * 0.34
    }

    /** Id of the action under the cursor, `"stopemote"` in the centre zone, otherwise null. */
    fun currentHover(): String? = {
        val i = hoverIndex()
        if (i in actions.indices) actions[i].id else if (inCenterZone()) "stopemote" else null
    }()

    // Accumulated phase of the preview's sway; advanced once per rendered frame.
    private var previewSpin = 0.0f

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        mx = mouseX; my = mouseY
        g.method_25294(0, 0, field_22789, field_22790, SCRIM)

        val cx = field_22789 / 2
        val cy = field_22790 / 2
        val rOuter = radiusOuter()
        // Radius of the centre hub.
        val rInner = rOuter * 0.42
        val hover = hoverIndex()
        val n = actions.size
        val seg = 2 * PI / n

        // Wheel: a background disc, the outer ring band with its edge, the inner ring edge,
        // plus thin spoke lines between segments.
        drawDisc(g, cx, cy, rOuter, SEG_BG)
        // hovered segment wedge, filled from the inner ring to the rim, plus an accent strip along the rim.
        for (i in 0 until n) {
            if (i == hover) {
                // Angles start at -π/2 (straight up) to match hoverIndex.
                val a0 = -PI / 2.0 + i * seg; val a1 = a0 + seg
                // The factors 0.995 and 0.999 keep the fill just inside the rim, so the edge band
                // drawn afterwards covers the seam.
                drawRingSector(g, cx, cy, rInner, rOuter * 0.995, a0, a1, ACCENT_DIM)
                drawRingSector(g, cx, cy, rOuter - 3.0, rOuter * 0.999, a0, a1, ACCENT)
            }
        }
        // The bands are drawn after the hover wedge, so the ring edges stay visible over the
        // highlight.
        drawRingBand(g, cx, cy, rOuter, rOuter - 2.5, RING_EDGE)
        drawRingBand(g, cx, cy, rOuter - 2.5, rOuter - 4.5, RING)
        drawRingBand(g, cx, cy, rInner + 1.5, rInner - 1.0, RING_EDGE)
        for (i in 0 until n) {
            val a = -PI / 2.0 + i * seg
            drawSpoke(g, cx, cy, rInner, rOuter, a, SEG_LINE)
        }

        // Action slots: emote icon on top, label below it.
        val labelR = (rInner + rOuter) / 2.0
        for (i in 0 until n) {
            val ac = actions[i]
            // The offset of +0.5 places each icon at the middle of its segment rather than on a
            // spoke.
            val a = -PI / 2.0 + (i + 0.5) * seg
            val ix = (cx + cos(a) * labelR).toInt()
            val iy = (cy + sin(a) * labelR).toInt()
            val active = i == hover
            // Emote thumbnail above the label, looked up by action id.
            blitEmoteIcon(g, ac.id, ix, iy - 8, if (active) 34 else 28)
            centeredText(g, ac.label, ix, iy + 16, if (active) INK else MUTED, 0.75f)
        }

        // central hub + the hovered action's icon + label (or the "leave the pose" cancel).
        drawDisc(g, cx, cy, rInner * 0.98, -435547100) // 0xE60A1424
        if (hover in actions.indices) {
            val ac = actions[hover]
            // Larger thumbnail of the hovered action in the hub.
            blitEmoteIcon(g, ac.id, cx, cy - 6, (rInner * 0.95).toInt())
            // Pose the preview for the hovered action; 0 means no preview pose.
            val pv = EmotePreviewState.poseForId(ac.id)
            // The pose is set every frame, because moving from one action to another changes the
            // preview.
            EmotePreviewState.pose = pv
            // The label is drawn after the preview, so it stays on top of the player model.
            if (pv != 0) renderCharacterPreview(g, cx, cy, rInner)
            centeredText(g, ac.label, cx, cy + rInner.toInt() - 16, INK, 0.85f)
        } else {
            // No preview while the hub shows the cancel button.
            EmotePreviewState.pose = 0
            // "leave the pose" — X glyph in the hub, sized to read as a button.
            val cCol = INK
            val xr = 9.0
            drawThickLine(g, cx - xr, cy - xr - 6, cx + xr, cy + xr - 6, cCol, 2)
            drawThickLine(g, cx + xr, cy - xr - 6, cx - xr, cy + xr - 6, cCol, 2)
            centeredText(g, "Abbrechen", cx, cy + 6, cCol, 0.82f)
            centeredText(g, "Loslassen bricht ab", cx, cy + 18, MUTED, 0.62f)
        }
        // The super call is made last, so any child widgets draw on top of the wheel.
        super.method_25394(g, mouseX, mouseY, partialTick)
    }

    /** Render the local player into the hub, clipped to a scissor square around the centre.
     *  Wrapped in runCatching so a rendering failure only skips the preview. The sway is faked by
     *  drifting the look target the renderer uses, placed above the hub centre. */
    private fun renderCharacterPreview(g: class_332, cx: Int, cy: Int, rInner: Double) {
        // There is no local player outside a world, so the preview is skipped then.
        val player = class_310.method_1551().field_1724 ?: return
        val r = (rInner * 0.92).toInt()
        val x0 = cx - r; val y0 = cy - r; val x1 = cx + r; val y1 = cy + r
        // The phase advances per frame rather than per tick, so the sway speed follows the frame
        // rate.
        previewSpin += 0.05f
        val sway = sin(previewSpin.toDouble()).toFloat()
        // The look target swings ±20% of the hub radius around the centre and sits 25% of the
        // radius above it, so the model looks slightly upward.
        val fakeMouseX = cx + sway * (rInner.toFloat() * 0.20f)
        val fakeMouseY = cy - rInner.toFloat() * 0.25f
        // The model scale is clamped to 30..220 so that very small or very large hubs still give a
        // usable model.
        val scale = (rInner * 0.92).toInt().coerceIn(30, 220)
        // The scissor keeps the model inside the hub square. It is popped outside runCatching, so
        // it is released even if rendering throws.
        g.method_44379(x0, y0, x1, y1)
        runCatching {
            class_490.method_2486(g, x0, y0, x1, y1, scale, 0.0f, fakeMouseX, fakeMouseY, player)
        }
        g.method_44380()
    }

    override fun method_25432() {
        // Leaving the wheel must never leave the local player stuck in the previewed pose.
        EmotePreviewState.pose = 0
        super.method_25432()
    }

    private fun choose(index: Int) {
        // This guards the number keys: pressing '7' or '8' on the 6-slot main wheel or the 2-slot
        // lie wheel is ignored rather than indexing out of range.
        if (index !in actions.indices) return
        val id = actions[index].id
        // The screen is closed before onSelect runs, so the callback may open another wheel, such
        // as dances or lies, without being overridden by the close.
        method_25419()
        onSelect(id)
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 (the left button) selects; any other button goes to the default handling.
        if (event.method_74245() != 0) return super.method_25402(event, doubleClick)
        // The cursor is refreshed from the click event, so a click without a prior move still hits
        // the right segment.
        mx = event.comp_4798().toInt(); my = event.comp_4799().toInt()
        val i = hoverIndex()
        // A click outside the wheel also closes it, but sends nothing. Only the centre zone sends
        // "stopemote".
        if (i in actions.indices) choose(i) else {
            method_25419()
            // clicking the centre → leave the pose (i.e. stopemote)
            if (inCenterZone()) onSelect("stopemote")
        }
        return true
    }

    /** Feed mouse-moves through so the hover highlight tracks the cursor. */
    override fun method_16014(mouseX: Double, mouseY: Double) {
        mx = mouseX.toInt()
        my = mouseY.toInt()
        super.method_16014(mouseX, mouseY)
    }

    override fun method_25404(event: class_11908): Boolean {
        val k = event.comp_4795()
        // Escape closes the wheel without calling onSelect.
        if (k == 256 /* Escape */) { method_25419(); return true }
        // number keys 1-8 pick wheel slots
        if (k in 49..56) { choose(k - 49); return true } // '1'..'8'
        return super.method_25404(event)
    }

    // Don't pause the game while the wheel is open.
    override fun method_25421(): Boolean = false

    /** Horizontal-run fill of a disc. */
    private fun drawDisc(g: class_332, cx: Int, cy: Int, r: Double, color: Int) {
        val ri = r.toInt()
        for (dy in -ri..ri) {
            // The radicand is clamped at 0 so that rounding at |dy| = r cannot produce the square
            // root of a negative number, which would be NaN.
            val dx = sqrt((r * r - dy * dy).coerceAtLeast(0.0)).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx, cy + dy + 1, color)
        }
    }

    /** Filled ring outline (annulus between two radii). */
    private fun drawRingBand(g: class_332, cx: Int, cy: Int, rOuter: Double, rInner: Double, color: Int) {
        val roi = rOuter.toInt()
        val ro2 = rOuter * rOuter; val ri2 = rInner.coerceAtLeast(0.0).let { it * it }
        for (dy in -roi..roi) {
            val y = cy + dy
            val yy = (dy * dy).toDouble()
            if (yy > ro2) continue
            val xo = sqrt(ro2 - yy)
            // Rows beyond the inner radius get one solid span. Rows that cross the hole get two
            // spans, one on each side of it.
            if (yy >= ri2) {
                g.method_25294((cx - xo).toInt(), y, (cx + xo).toInt() + 1, y + 1, color)
            } else {
                val xi = sqrt(ri2 - yy)
                g.method_25294((cx - xo).toInt(), y, (cx - xi).toInt() + 1, y + 1, color)
                g.method_25294((cx + xi).toInt(), y, (cx + xo).toInt() + 1, y + 1, color)
            }
        }
    }

    /** Filled annulus sector from angle a0→a1 between rInner..rOuter (hovered-segment wedge). */
    private fun drawRingSector(g: class_332, cx: Int, cy: Int, rInner: Double, rOuter: Double, a0: Double, a1: Double, color: Int) {
        val roi = rOuter.toInt()
        val ri2 = rInner * rInner; val ro2 = rOuter * rOuter
        val c0 = cos(a0); val s0 = sin(a0); val c1 = cos(a1); val s1 = sin(a1)
        for (dy in -roi..roi) {
            val y = cy + dy
            val dy2 = (dy * dy).toDouble()
            if (dy2 > ro2) continue
            val xo = sqrt(ro2 - dy2)
            val xi = if (dy2 < ri2) sqrt(ri2 - dy2) else 0.0
            // the two horizontal spans of this row that fall inside the annulus; test angle per-x
            fillWedgeSpan(g, y, (cx - xo).toInt(), (cx - xi).toInt(), cx, cy, c0, s0, c1, s1, color)
            fillWedgeSpan(g, y, (cx + xi).toInt(), (cx + xo).toInt(), cx, cy, c0, s0, c1, s1, color)
        }
    }

    private fun fillWedgeSpan(g: class_332, y: Int, x0: Int, x1: Int, cx: Int, cy: Int, c0: Double, s0: Double, c1: Double, s1: Double, color: Int) {
        if (x1 <= x0) return
        val dyy = (y - cy).toDouble()
        var sx = -1
        for (x in x0..x1) {
            val dxx = (x - cx).toDouble()
            // inside when both edge cross products are non-negative (sector narrower than 180°)
            val inside = (c0 * dyy - s0 * dxx) >= 0.0 && (dxx * s1 - dyy * c1) >= 0.0
            if (inside && sx < 0) sx = x
            // The current run is closed when a pixel leaves the wedge, so one row can emit several
            // rectangles. The right edge x is exclusive.
            if (!inside && sx >= 0) { g.method_25294(sx, y, x, y + 1, color); sx = -1 }
        }
        // A run still open at the end of the span is closed at x1 + 1, which covers the last pixel
        // as well.
        if (sx >= 0) g.method_25294(sx, y, x1 + 1, y + 1, color)
    }

    /** Dotted full-circle outline at radius r. */
    private fun drawArcOutline(g: class_332, cx: Int, cy: Int, r: Double, color: Int) {
        // At least 48 dots are used, or about one dot for every two pixels of circumference.
        val steps = maxOf(48, (r * 2).toInt())
        for (s in 0 until steps) {
            val a = 2 * PI * s / steps
            val x = cx + cos(a) * r
            val y = cy + sin(a) * r
            g.method_25294(x.toInt() - 1, y.toInt() - 1, x.toInt() + 1, y.toInt() + 1, color)
        }
    }

    private fun drawSpoke(g: class_332, cx: Int, cy: Int, rInner: Double, rOuter: Double, a: Double, color: Int) {
        val x0 = cx + cos(a) * rInner; val y0 = cy + sin(a) * rInner
        val x1 = cx + cos(a) * rOuter; val y1 = cy + sin(a) * rOuter
        drawThickLine(g, x0, y0, x1, y1, color, 1)
    }

    private fun drawThickLine(g: class_332, x0: Double, y0: Double, x1: Double, y1: Double, color: Int, t: Int) {
        val dx = x1 - x0; val dy = y1 - y0
        // The length is clamped to at least 1 so that a zero-length line still draws one dot and
        // steps is never 0.
        val len = hypot(dx, dy).coerceAtLeast(1.0)
        val steps = len.toInt()
        for (i in 0..steps) {
            val x = (x0 + dx * i / steps).toInt(); val y = (y0 + dy * i / steps).toInt()
            // For thickness t, the dot spans t pixels. For t = 1 this is [x, x+1); for t = 2 it is
            // [x, x+2).
            g.method_25294(x - t / 2 - (t % 2) + 1, y - t / 2 - (t % 2) + 1, x + t / 2 + 1, y + t / 2 + 1, color)
        }
    }

    private fun centeredText(g: class_332, s: String, cx: Int, cy: Int, color: Int, scale: Float) {
        g.method_51448().pushMatrix()
        g.method_51448().scale(scale, scale)
        val w = field_22793.method_1727(s)
        // The position is divided by the scale, because the matrix scales coordinates too;
        // centring uses the unscaled text width.
        val dx = cx / scale - w / 2f; val dy = cy / scale
        g.method_51433(field_22793, s, dx.toInt(), dy.toInt(), color, false)
        g.method_51448().popMatrix()
    }

    /**
     * Draws the emote texture for this action as a slot icon: id → `textures/gui/emote/<id>.png`,
     * a 128² texture scaled to [size].
     *
     * Any exception from the blit is swallowed, so a drawing failure never crashes the wheel.
     */
    private fun blitEmoteIcon(g: class_332, id: String, cxIcon: Int, cyIcon: Int, size: Int) {
        val loc = class_2960.method_60655("mrp_phone", "textures/gui/emote/$id.png")
        val x = cxIcon - size / 2; val y = cyIcon - size / 2
        runCatching {
            g.method_25302(
                class_10799.field_56883,
                loc, x, y, 0f, 0f, size, size, 128, 128, 128, 128
            )
        }
    }

    /** Pixel glyph for an icon code, built from small filled rectangles. */
    private fun drawIcon(g: class_332, type: Int, cx: Int, cy: Int, color: Int) {
        when (type) {
            IC_HANDSUP -> { // standing figure, both arms raised straight up
                drawIconHead(g, cx, cy, color, -2, -8)
                drawIconPx(g, cx, cy, color, -1, -3, 2, 6)        // torso
                drawIconPx(g, cx, cy, color, -5, -8, 2, 6)        // left arm up
                drawIconPx(g, cx, cy, color, -6, -9, 2, 2)        // left hand
                drawIconPx(g, cx, cy, color, 3, -8, 2, 6)         // right arm up
                drawIconPx(g, cx, cy, color, 4, -9, 2, 2)         // right hand
                drawIconPx(g, cx, cy, color, -2, 3, 2, 4)
                drawIconPx(g, cx, cy, color, 0, 3, 2, 4)          // legs
            }
            IC_POINT -> { // figure with one arm stretched out (pointing)
                drawIconHead(g, cx, cy, color, -3, -8)
                drawIconPx(g, cx, cy, color, -2, -3, 2, 6)        // torso
                drawIconPx(g, cx, cy, color, 0, -2, 6, 2)         // right arm horizontal
                drawIconPx(g, cx, cy, color, 6, -2, 2, 2)         // pointing finger
                g.method_25294(cx + 8, cy - 2, cx + 10, cy - 1, color)
                drawIconPx(g, cx, cy, color, -3, 3, 2, 4)
                drawIconPx(g, cx, cy, color, -1, 3, 2, 4)         // legs
            }
            IC_SIT -> { // seated figure (legs forward)
                drawIconHead(g, cx, cy, color, -2, -8)
                drawIconPx(g, cx, cy, color, -1, -3, 2, 5)        // torso
                drawIconPx(g, cx, cy, color, -2, 2, 6, 2)         // legs horizontal (seated)
                drawIconPx(g, cx, cy, color, 3, 2, 2, 5)          // lower leg front (foot dropped)
                drawIconPx(g, cx, cy, color, -2, 2, 2, 5)         // lower leg back
            }
            IC_WAVE -> { // figure with arm raised at the side (waving)
                drawIconHead(g, cx, cy, color, -2, -8)
                drawIconPx(g, cx, cy, color, -1, -3, 2, 6)        // torso
                drawIconPx(g, cx, cy, color, 2, -7, 2, 5)         // raised arm
                drawIconPx(g, cx, cy, color, 3, -9, 3, 3)         // hand waving
                g.method_25294(cx + 6, cy - 9, cx + 7, cy - 8, color)
                g.method_25294(cx + 7, cy - 7, cx + 8, cy - 6, color)
                drawIconPx(g, cx, cy, color, -2, 3, 2, 4)
                drawIconPx(g, cx, cy, color, 0, 3, 2, 4)          // legs
            }
            IC_DANCE -> { // dynamic figure, arms out
                drawIconHead(g, cx, cy, color, -4, -8)
                drawIconPx(g, cx, cy, color, -2, -3, 2, 5)        // torso leaning
                drawIconPx(g, cx, cy, color, -6, -5, 3, 2)        // left arm back
                drawIconPx(g, cx, cy, color, 4, 0, 3, 2)          // right arm out front
                drawIconPx(g, cx, cy, color, -4, 2, 2, 5)
                drawIconPx(g, cx, cy, color, 2, 2, 2, 5)
                g.method_25294(cx + 4, cy - 9, cx + 6, cy - 3, color) // raised arm
                g.method_25294(cx + 2, cy - 4, cx + 6, cy - 2, color)
            }
            IC_CROUCH -> { // ducking silhouette — body dropped low
                drawIconHead(g, cx, cy, color, -2, -6)
                drawIconPx(g, cx, cy, color, -1, -1, 2, 3)        // torso bent forward
                drawIconPx(g, cx, cy, color, -4, 2, 3, 2)         // arm forward
                drawIconPx(g, cx, cy, color, -4, 4, 2, 3)
                drawIconPx(g, cx, cy, color, 1, 2, 3, 2)
                drawIconPx(g, cx, cy, color, 3, 4, 2, 3)          // legs bent low
                drawIconPx(g, cx, cy, color, -4, 0, 3, 2)
            }
            IC_ROBOT -> { // angular robot — stiff arms, square torso
                drawIconHead(g, cx, cy, color, -2, -8)
                g.method_25294(cx, cy - 10, cx + 1, cy - 8, color) // antenna
                drawIconPx(g, cx, cy, color, -2, -3, 4, 6)        // blocky torso
                drawIconPx(g, cx, cy, color, -5, -2, 3, 2)        // arm left out
                drawIconPx(g, cx, cy, color, 2, -2, 3, 2)         // arm right out
                drawIconPx(g, cx, cy, color, -2, 4, 2, 3)
                drawIconPx(g, cx, cy, color, 0, 4, 2, 3)          // legs
            }
            IC_BOUNCE -> { // jumping figure, arms up, legs tucked
                drawIconHead(g, cx, cy, color, -2, -9) // lifted
                drawIconPx(g, cx, cy, color, -1, -4, 2, 5)
                drawIconPx(g, cx, cy, color, -4, -8, 2, 4)        // arms up
                drawIconPx(g, cx, cy, color, 2, -8, 2, 4)
                drawIconPx(g, cx, cy, color, -3, 1, 2, 3)
                drawIconPx(g, cx, cy, color, 1, 1, 2, 3)          // legs tucked
                g.method_25294(cx - 3, cy + 5, cx - 1, cy + 6, color)
                g.method_25294(cx + 1, cy + 5, cx + 3, cy + 6, color)
            }
            IC_SHUFFLE -> { // shuffle — arms out to both sides
                drawIconHead(g, cx, cy, color, -3, -8)
                drawIconPx(g, cx, cy, color, -2, -3, 2, 5)
                drawIconPx(g, cx, cy, color, -5, -1, 3, 2)        // left arm back
                drawIconPx(g, cx, cy, color, 2, -1, 3, 2)         // right arm forward
                drawIconPx(g, cx, cy, color, -3, 3, 2, 4)
                drawIconPx(g, cx, cy, color, 1, 3, 2, 4)
                g.method_25294(cx - 6, cy + 1, cx - 5, cy + 3, color) // hands
                g.method_25294(cx + 5, cy + 1, cx + 6, cy + 3, color)
            }
            IC_FLOSS -> { // arm swing (flossing)
                drawIconHead(g, cx, cy, color, -2, -8)
                drawIconPx(g, cx, cy, color, -1, -3, 2, 6)
                drawIconPx(g, cx, cy, color, -6, -4, 4, 2)        // one arm swung
                drawIconPx(g, cx, cy, color, 2, 0, 4, 2)          // other arm
                drawIconPx(g, cx, cy, color, -2, 3, 2, 4)
                drawIconPx(g, cx, cy, color, 0, 3, 2, 4)
            }
            IC_WHIP -> { // whip — one arm out, one raised
                drawIconHead(g, cx, cy, color, -2, -8)
                drawIconPx(g, cx, cy, color, -1, -3, 2, 6)
                drawIconPx(g, cx, cy, color, 1, -2, 5, 2)
                drawIconPx(g, cx, cy, color, -4, -8, 2, 5)        // raised arm
                drawIconPx(g, cx, cy, color, -2, 3, 2, 4)
                drawIconPx(g, cx, cy, color, 0, 3, 2, 4)
            }
            IC_WIRBEL -> { // spin — arms out with spin marks
                drawIconHead(g, cx, cy, color, -2, -8)
                drawIconPx(g, cx, cy, color, -1, -3, 2, 5)
                drawIconPx(g, cx, cy, color, -6, -7, 2, 4)        // arms out (spin)
                drawIconPx(g, cx, cy, color, 4, -7, 2, 4)
                g.method_25294(cx - 7, cy - 8, cx - 6, cy - 7, color) // spin marks
                g.method_25294(cx + 6, cy - 8, cx + 7, cy - 7, color)
                drawIconPx(g, cx, cy, color, -3, 3, 2, 4)
                drawIconPx(g, cx, cy, color, 1, 3, 2, 4)
            }
            IC_KLATSCH -> { // clap — hands meeting in front of the body
                drawIconHead(g, cx, cy, color, -2, -8)
                drawIconPx(g, cx, cy, color, -1, -3, 2, 5)
                drawIconPx(g, cx, cy, color, -4, -1, 3, 2)        // arms
                drawIconPx(g, cx, cy, color, 1, -1, 3, 2)
                g.method_25294(cx - 1, cy - 2, cx + 1, cy, color) // hands together
                drawIconPx(g, cx, cy, color, -2, 3, 2, 4)         // legs
                drawIconPx(g, cx, cy, color, 0, 3, 2, 4)
            }
        }
    }

    private fun drawIconPx(g: class_332, cx: Int, cy: Int, color: Int, dx: Int, dy: Int, w: Int = 2, h: Int = 2) {
        g.method_25294(cx + dx, cy + dy, cx + dx + w, cy + dy + h, color)
    }

    /** a small 4×4 head with cut corners */
    private fun drawIconHead(g: class_332, cx: Int, cy: Int, color: Int, dx: Int, dy: Int) {
        g.method_25294(cx + dx + 1, cy + dy, cx + dx + 3, cy + dy + 4, color)
        g.method_25294(cx + dx, cy + dy + 1, cx + dx + 4, cy + dy + 3, color)
    }
}
