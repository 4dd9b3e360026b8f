/*
 * Draws the gang-war overlay entirely from `PhoneData` fields, with motion driven by
 * `System.currentTimeMillis`. `render` stacks the parts top-down: the scoreboard, then an optional
 * flag-holder line, then the invite card. Each part's drawer returns its bottom y so the next part
 * can sit below it. `panel` and `fillChamfer` supply the shared chamfered frame. `drawKillFeed` is
 * public and takes its own bounds, so callers place it separately. `drawInvite` also writes back
 * to `PhoneData` by clearing the invite once its deadline passes.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.PhoneClient
import gg.renlenia.phone.net.PhoneData
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import kotlin.math.sin

/**
 * Gang-War layer: the match scoreboard, a killfeed row per kill with the
 * distance + weapon, and the in-game invite card. All fed via [PhoneData].
 */
object GangWarHud {
    /**
     * A kill row stays visible for 7 s, and only its last 900 ms fade out.
     */
    private const val KILL_TTL_MS = 7_000L
    private const val KILL_FADE_MS = 900L
    private const val KILL_ROW_H = 12
    private const val MIN_KILL_W = 120

    /**
     * These row offsets are measured from the board's top edge; the board height itself is fixed
     * at 44 regardless of content.
     */
    private const val TOP_MARGIN = 4
    private const val PADDING = 10
    private const val ROW_HEAD = 6
    private const val ROW_BARS = 21
    private const val ROW_FOOT = 30
    private const val BOARD_H = 44

    private const val MIN_W = 240
    private const val MIN_BAR = 40
    private const val SCORE_GAP = 12
    private const val CUT = 8
    /**
     * This only scales the countdown bar; the card's real expiry comes from `gwInviteUntil`.
     */
    private const val INVITE_SECONDS = 25

    /** Draws the scoreboard (while a match is active) and the invite card below it. */
    fun render(g: class_332, mc: class_310) {
        val sw = mc.method_22683().method_4486()
        val f = mc.field_1772
        var y = TOP_MARGIN
        // After the scoreboard, y is the bottom of the board or of the flag line, so the invite
        // card lands 6 px below whichever was drawn.
        if (PhoneData.gwActive) y = drawScoreboard(g, f, sw, y)
        if (PhoneData.gwInvite) drawInvite(g, f, sw, y + 6)
    }

    private fun drawScoreboard(g: class_332, f: class_327, sw: Int, top: Int): Int {
        val a = PhoneData.gwAName.ifBlank { "Angreifer" }
        val d = PhoneData.gwDName.ifBlank { "Verteidiger" }
        val prep = PhoneData.gwPhase == "prep"
        val sub = buildString {
            if (prep) append("ANPFIFF IN ")
            append(clock(PhoneData.gwSecs))
            append("  ·  ").append(PhoneData.gwModeLabel.uppercase())
            if (PhoneData.gwTarget > 0) append("  ·  ZIEL ").append(PhoneData.gwTarget)
            if (PhoneData.gwZone.isNotBlank()) append("  ·  ").append(PhoneData.gwZone)
        }
        val left = "\u26ca $a"
        val right = "$d \u26ca"
        val sL = PhoneData.gwAScore.toString()
        val sR = PhoneData.gwDScore.toString()
        // Left pairs the block glyph before the attacker count and right puts it after the
        // defender count, so the two labels mirror each other.
        val alive = "\u25ae" + PhoneData.gwAAlive to "${PhoneData.gwDAlive}\u25ae"

        // fit to content
        val headW = f.method_1727(left) + f.method_1727(right) + f.method_1727(sL) + f.method_1727(sR) + SCORE_GAP * 2 + 24
        val barW = f.method_1727(alive.first) + f.method_1727(alive.second) + 80 + 24
        // Example: a widest need of 200 is raised to 240, then padded to 260. It is capped at the
        // screen width minus 16, so on narrow screens the board can end up narrower than its
        // content.
        val w = maxOf(headW, f.method_1727(sub), barW, MIN_W).plus(PADDING * 2).coerceAtMost(sw - 16)
        val h = BOARD_H
        val x0 = (sw - w) / 2
        val x1 = x0 + w
        val y0 = top
        val y1 = y0 + h
        val mid = (x0 + x1) / 2

        panel(g, x0, y0, x1, y1, prep)
        // team colour strips
        g.method_25294(x0, y0 + 4, x0 + 2, y1 - 4, PhoneData.gwAColor)
        g.method_25294(x1 - 2, y0 + 4, x1, y1 - 4, PhoneData.gwDColor)

        // header row: team · score · team
        val ty = y0 + ROW_HEAD
        g.method_51433(f, left, x0 + PADDING, ty, PhoneData.gwAColor, true)
        g.method_51433(f, right, x1 - PADDING - f.method_1727(right), ty, PhoneData.gwDColor, true)
        g.method_51433(f, sL, mid - SCORE_GAP - f.method_1727(sL), ty, PhoneData.gwAColor, true)
        g.method_51433(f, "\u2694", mid - f.method_1727("\u2694") / 2, ty, -7695450, true)
        g.method_51433(f, sR, mid + SCORE_GAP, ty, PhoneData.gwDColor, true)

        // alive count + dual progress bars (left fills toward centre, right mirrors)
        val by = y0 + ROW_BARS
        g.method_51433(f, alive.first, x0 + PADDING, by - 2, dim(PhoneData.gwAColor), false)
        g.method_51433(f, alive.second, x1 - PADDING - f.method_1727(alive.second), by - 2, dim(PhoneData.gwDColor), false)
        // A target of 0 is treated as 1 so the fill ratio never divides by zero; any score of 1 or
        // more then fills the bar.
        val target = PhoneData.gwTarget.coerceAtLeast(1)
        val bx0 = x0 + PADDING + f.method_1727(alive.first) + 6
        val bx1 = x1 - PADDING - f.method_1727(alive.second) - 6
        // Each bar gets half the space between the alive labels, minus 5 px, with a floor of 40;
        // for example, a 150 px span gives 70.
        val segW = ((bx1 - bx0) / 2 - 5).coerceAtLeast(MIN_BAR)
        // The attacker bar ends 5 px left of centre and fills toward it; the defender bar starts 5
        // px right of centre.
        bar(g, mid - 5 - segW, by, segW, PhoneData.gwAScore.toFloat() / target, PhoneData.gwAColor, rightToLeft = true)
        bar(g, mid + 5, by, segW, PhoneData.gwDScore.toFloat() / target, PhoneData.gwDColor, rightToLeft = false)

        // sub-line: phase clock + mode + target + zone
        val clr = if (prep) 0xffF2B01E.toInt() else 0xffB8C2D6.toInt()
        g.method_51433(f, sub, mid - f.method_1727(sub) / 2, y0 + ROW_FOOT, clr, true)
        if (prep) {
            // starting-countdown bar along the bottom: drains as the countdown elapses
            val total = PhoneData.gwTotalSecs
            // Example: 30 of 60 seconds remaining draws the strip across half the inner width.
            val frac = (PhoneData.gwSecs.toFloat() / total).coerceIn(0f, 1f)
            g.method_25294(x0 + 3, y1 - 3, x0 + 3 + ((w - 6) * frac).toInt(), y1 - 1, 0xffF2B01E.toInt())
        }

        // Returns the flag line's bottom when one was drawn, otherwise the board's bottom.
        return drawFlagState(g, f, sw, y1) ?: y1
    }

    /** Flag holder line under the scoreboard; null when no side holds the flag. */
    private fun drawFlagState(g: class_332, f: class_327, sw: Int, top: Int): Int? {
        // For any other flag value the function returns null before drawing anything.
        val (text, color) = when (PhoneData.gwFlag) {
            "attacker" -> "\u2691 ${PhoneData.gwAName} hat die Flagge!" to PhoneData.gwAColor
            "defender" -> "\u2691 ${PhoneData.gwDName} hat die Flagge!" to PhoneData.gwDColor
            else -> return null
        }
        val w = f.method_1727(text) + 12
        val x0 = (sw - w) / 2
        val y1 = top + 13
        // The pulse swings from 0 to 60 over a sine period of about 1.4 s, giving a background
        // alpha of 80 to 140.
        val pulse = ((sin(System.currentTimeMillis() / 220.0) + 1.0) / 2.0 * 60).toInt()
        g.method_25294(x0, top + 2, x0 + w, y1, ((80 + pulse) shl 24) or (color and 0xFFFFFF))
        g.method_51433(f, text, x0 + 6, top + 5, -1, true)
        return y1
    }

    /** One row per recent kill (at most five), right-aligned, fading out over the
     *  TTL tail. Returns the y below the last row. */
    fun drawKillFeed(g: class_332, f: class_327, x0: Int, x1: Int, top: Int): Int {
        val kills = PhoneData.gwKills
        if (kills.isEmpty()) return top
        val now = System.currentTimeMillis()
        var drawn = 0
        var y = top
        for (k in kills) {
            val age = now - k.at
            if (age > KILL_TTL_MS) continue
            // Expired kills are skipped without counting. The post-increment lets five rows
            // through and breaks on the sixth live kill, so the list's order decides which kills
            // show.
            if (drawn++ >= 5) break
            // Remaining time is capped at 900 ms, so alpha stays at 255 until the tail; for
            // example, 450 ms left gives 127.
            val alpha = ((KILL_TTL_MS - age).coerceAtMost(KILL_FADE_MS)
                .toFloat() / KILL_FADE_MS).coerceIn(0f, 1f).let { (it * 255).toInt() }
            // tail: distance and weapon
            val tail = buildString {
                if (k.distance > 0) append("${k.distance} m")
                if (k.weapon.isNotEmpty()) {
                    if (isNotEmpty()) append("  ·  ")
                    append(k.weapon)
                }
            }
            val killer = k.killer.ifEmpty { "—" }
            val mainW = f.method_1727(killer) + f.method_1727(" \u2694 ") + f.method_1727(k.victim) + 12
            val tailW = if (tail.isEmpty()) 0 else f.method_1727(tail) + 8
            // A row is at least 120 px wide, but never wider than the space between x0 and x1.
            val w = maxOf(mainW + tailW, MIN_KILL_W).coerceAtMost(x1 - x0)
            val right = x1
            val left = right - w
            // The background uses a third of the text alpha, so it fades together with the row.
            g.method_25294(left, y, right, y + KILL_ROW_H, (((alpha / 3) shl 24)) or 0x0A1120)
            g.method_25294(right - 2, y, right, y + KILL_ROW_H, (alpha shl 24) or (k.killerColor and 0xFFFFFF))
            var tx = left + 6
            g.method_51433(f, killer, tx, y + 3, (alpha shl 24) or (k.killerColor and 0xFFFFFF), true)
            tx += f.method_1727(killer)
            g.method_51433(f, " \u2694 ", tx, y + 3, (alpha shl 24) or 0xC8D0DC, true); tx += f.method_1727(" \u2694 ")
            g.method_51433(f, k.victim, tx, y + 3, (alpha shl 24) or (k.victimColor and 0xFFFFFF), true)
            if (tail.isNotEmpty())
                g.method_51433(f, tail, right - 6 - f.method_1727(tail), y + 3,
                    (alpha shl 24) or 0x7A8496, false)
            y += KILL_ROW_H + 2
        }
        // Returns top unchanged when no row was drawn; otherwise the caller gets 2 px of extra
        // spacing.
        return if (drawn == 0) top else y + 2
    }

    /** The join card: horizontally centred, with a countdown bar; clears the invite once expired. */
    private fun drawInvite(g: class_332, f: class_327, sw: Int, top: Int) {
        val now = System.currentTimeMillis()
        // Remaining time is truncated to whole seconds, so the card clears once fewer than 1000 ms
        // are left.
        val left = ((PhoneData.gwInviteUntil - now).coerceAtLeast(0L) / 1000L).toInt()
        if (left <= 0) { PhoneData.clearGangWarInvite(); return }
        val lines = listOf(
            "\u2694 GANG WAR — ${PhoneData.gwInviteZone}",
            "${PhoneData.gwInviteA}  gegen  ${PhoneData.gwInviteD}",
            "${PhoneData.gwInviteMode}: ${PhoneData.gwInviteBrief}",
            "[${PhoneClient.gangWarKeyName()}] Teilnehmen   ·   ${left}s",
        )
        val w = (lines.maxOf { f.method_1727(it) } + 20).coerceAtMost(sw - 20)
        // Each line takes 11 px, with 5 px of padding above and below.
        val h = lines.size * 11 + 10
        val x0 = (sw - w) / 2
        val y0 = top
        panel(g, x0, y0, x0 + w, y0 + h)
        var y = y0 + 5
        val sideColor = if (PhoneData.gwInviteSide == "attacker")
            PhoneData.gwInviteAColor else PhoneData.gwInviteDColor
        for ((i, line) in lines.withIndex()) {
            // The headline is white, the matchup uses the invited side's colour, the brief is
            // grey, and the join prompt is green.
            val c = when (i) {
                0 -> 0xFFFFFFFF.toInt(); 1 -> sideColor; 2 -> 0xFFB8C2D6.toInt(); else -> 0xFF74D69A.toInt()
            }
            g.method_51433(f, line, x0 + (w - f.method_1727(line)) / 2, y, c, true)
            y += 11
        }
        // countdown bar under the card
        val frac = (left / INVITE_SECONDS.toFloat()).coerceIn(0f, 1f)
        g.method_25294(x0 + 4, y0 + h - 3, x0 + 4 + ((w - 8) * frac).toInt(), y0 + h - 1, 0xFF74D69A.toInt())
    }

    /** Slightly chamfered panel with a halo, an accent border and a glass sheen;
     *  the border pulses while [prep] is set. */
    private fun panel(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, prep: Boolean = false) {
        // outer glow halo
        val halo = if (prep) 0x16F2B01E else 0x1633A9FC
        // Halo, border and body are drawn from the outside in, each covering the previous one's
        // interior, which leaves a 2 px ring of each.
        fillChamfer(g, x0 - 4, y0 - 4, x1 + 4, y1 + 4, halo, 12)
        // accent border
        val border = if (prep) {
            // During prep the border alpha oscillates between 0x90 and 0xCC.
            val a = ((sin(System.currentTimeMillis() / 320.0) + 1.0) / 2.0 * 60).toInt() + 0x90
            (a shl 24) or 0x00F2B01E
        } else 0xCC3DA9FC.toInt()
        fillChamfer(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, border, 10)
        // body + glass sheen
        fillChamfer(g, x0, y0, x1, y1, 0xEE070C16.toInt(), CUT)
        g.method_25296(x0 + 5, y0 + 2, x1 - 5, y0 + 14, 0x18FFFFFF, 0)
    }

    /** Chamfered rectangle approximation via stacked rows. */
    private fun fillChamfer(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, c0: Int) {
        // The cut is clamped to half the width and half the height so the two caps cannot overlap.
        val c = c0.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        // middle block
        g.method_25294(x0, y0 + c, x1, y1 - c, color)
        // chamfered caps
        for (i in 0 until c) {
            // Row i is inset by c − i, so the outermost row is narrowest and each row steps out by
            // 1 px, forming a 45° corner.
            g.method_25294(x0 + (c - i), y0 + i, x1 - (c - i), y0 + i + 1, color)
        }
        for (i in 0 until c) {
            // This mirrors the top caps, counting up from the bottom edge.
            g.method_25294(x0 + (c - i), y1 - i - 1, x1 - (c - i), y1 - i, color)
        }
    }

    /** A progress bar; [frac] fills from the anchored end. */
    private fun bar(g: class_332, x: Int, baseY: Int, w: Int, frac: Float, color: Int,
                    rightToLeft: Boolean) {
        g.method_25294(x, baseY, x + w, baseY + 4, 0x66000000)
        // The fraction is clamped to 0..1, so scores above the target still fill only the bar's
        // width.
        val fill = (w * frac.coerceIn(0f, 1f)).toInt()
        if (fill <= 0) return
        if (rightToLeft) g.method_25294(x + w - fill, baseY, x + w, baseY + 4, color)
        else g.method_25294(x, baseY, x + fill, baseY + 4, color)
    }

    /**
     * Keeps the RGB of the colour but forces its alpha to 0xB0.
     */
    private fun dim(color: Int): Int = 0xB0000000.toInt() or (color and 0xFFFFFF)

    /** m:ss for the phase clocks. */
    fun clock(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        // Example: 125 seconds gives "2:05"; negative values show "0:00".
        return "%d:%02d".format(s / 60, s % 60)
    }
}
