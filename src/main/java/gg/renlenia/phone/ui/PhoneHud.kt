/*
 * Draws the phone overlay on top of the game view every frame and hides parts of the vanilla HUD
 * while it is active. `init` replaces vanilla HUD elements with wrappers that check `PhoneData`
 * flags. It also registers one render callback. That callback draws the loading and cinematic
 * layers, then either a pinned phone or camera screen, or `render` followed by the other overlay
 * layers, each isolated in `RenderGuard`. `render` reads `PhoneData` and `AdminJailData` each
 * frame and lays out the status panel, a stack of rows below it, notifications, the minimap and
 * the banners, passing a running y coordinate from row to row. Speed smoothing, request throttling
 * and the last seen radio talkers are the only state kept between frames; the helpers at the end
 * build every rounded, chamfered, round or triangular shape out of filled rectangles.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.AdminJailData
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import gg.renlenia.phone.render.FullCityMap
import gg.renlenia.phone.render.Minimap3D
import gg.renlenia.phone.render.MinimapPipState
import gg.renlenia.phone.render.SelfMarker
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.class_1657
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_490
import net.minecraft.class_742
import net.minecraft.class_8030
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

object PhoneHud {

    /**
     * Previous horizontal position sample for the speedometer; the speed is the distance from this
     * point divided by the time since `lastNanos`.
     */
    private var lastX = 0.0
    private var lastZ = 0.0
    /**
     * Zero means "no sample yet"; `render` resets it when the player leaves a vehicle, so the next
     * ride starts from a fresh sample instead of a stale position far away.
     */
    private var lastNanos = 0L
    /**
     * Exponentially smoothed speed in km/h, clamped per sample to 0..400 and snapped to 0 below
     * 1.5.
     */
    private var speedKmh = 0.0
    /**
     * Wall-clock millisecond time of the last `faction.locs` request; `render` sends at most one
     * request per 1500 ms.
     */
    private var lastFacLocReq = 0L
    /**
     * Number shown on the speedometer, rounded to a multiple of 5 and refreshed at most every 200
     * ms via `lastSpeedShownMs`, so the digits do not flicker while `speedKmh` changes every
     * frame.
     */
    private var dispSpeed = 0
    private var lastSpeedShownMs = 0L
    /**
     * Other radio talkers seen in the previous frame; `tickFunkTalkers` compares against it to
     * announce only names that were not there before.
     */
    private var lastTalkers: Set<String> = emptySet()
    /**
     * Tilt shared by the state sent to the 3D minimap and the zone projection in `drawMinimap`;
     * both must use the same value or zone outlines drift off the terrain.
     */
    private const val MINI3D_TILT_DEG = 44.0
    /**
     * Number of blocks mapped onto the inner minimap height. With the inner height of 98 px this
     * gives 98 / 54 ≈ 1.81 px per block in the tilted projection.
     */
    private const val MINI3D_BLOCKS_TALL = 54.0

    /**
     * Each call registers all element replacements and the render callback again.
     */
    fun init() {
        // Vanilla-HUD-Teile ausblenden, solange das Phone-HUD bzw. der Kino-Modus aktiv ist.
        try {
            // Each wrapper keeps the original element in `orig` and calls it only when the flag
            // allows, so the vanilla drawing stays intact when the phone HUD is off. All
            // replacements share one catch: a throw on any id silently skips the ones after it.
            for (id in listOf(VanillaHudElements.FOOD_BAR, VanillaHudElements.HEALTH_BAR, VanillaHudElements.ARMOR_BAR))
                HudElementRegistry.replaceElement(id) { orig -> HudElement { g, d -> if (!PhoneData.enabled) orig.render(g, d) } }
            // These two stay visible while the phone HUD is on, unless `PhoneData.inVehicle` is
            // also set.
            for (id in listOf(VanillaHudElements.MOUNT_HEALTH, VanillaHudElements.INFO_BAR))
                HudElementRegistry.replaceElement(id) { orig -> HudElement { g, d -> if (!PhoneData.enabled || !PhoneData.inVehicle) orig.render(g, d) } }
            // Cinematic mode hides this group regardless of `PhoneData.enabled`.
            for (id in listOf(
                VanillaHudElements.HOTBAR,
                VanillaHudElements.EXPERIENCE_LEVEL,
                VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.STATUS_EFFECTS,
                VanillaHudElements.SCOREBOARD,
                VanillaHudElements.BOSS_BAR,
                VanillaHudElements.AIR_BAR,
                VanillaHudElements.CHAT,
                VanillaHudElements.OVERLAY_MESSAGE,
            )) HudElementRegistry.replaceElement(id) { orig ->
                HudElement { g, d -> if (!PhoneData.cinematic) orig.render(g, d) }
            }
        } catch (_: Throwable) {}

        // The loading overlay and cinematic bars run before the cinematic check, so they still
        // draw in cinematic mode while every later layer is skipped.
        HudRenderCallback.EVENT.register { g, _ ->
            try { LoadingOverlay.renderHudPhase(g, class_310.method_1551()) } catch (_: Throwable) {}
            try { CinematicBars.render(g, class_310.method_1551()) } catch (_: Throwable) {}
            if (PhoneData.cinematic) return@register
            val mc = class_310.method_1551()

            // A pinned phone takes precedence over a pinned camera. Either is drawn only when the
            // HUD is not hidden and no screen is open, and returning here suppresses all the
            // normal layers for that frame.
            val pinned = PhoneScreen.pinnedInstance
            if (PhoneScreen.walkPinned && pinned != null && !mc.field_1690.field_1842
                && mc.field_1755 == null) {
                // Partial tick for smooth animation; if the timer call throws, 1f draws the pinned
                // screen at the current tick state.
                val pt = try { mc.method_61966().method_60637(true) } catch (_: Throwable) { 1f }
                pinned.renderPinned(g, pt)
                return@register
            }
            val camPinned = CameraScreen.pinnedInstance
            if (CameraScreen.walkPinned && camPinned != null && !mc.field_1690.field_1842
                && mc.field_1755 == null) {
                val pt = try { mc.method_61966().method_60637(true) } catch (_: Throwable) { 1f }
                camPinned.renderPinned(g, pt)
                return@register
            }
            // Jede Ebene einzeln abgesichert: ein Fehler schaltet nur diese ab.
            RenderGuard.run("hud") { render(g) }
            RenderGuard.run("head-overlay") { HeadOverlay.render(g) }
            RenderGuard.run("player-plates") { PlayerPlates.render(g) }
            RenderGuard.run("self-plate") { SelfPlate.render(g) }
            RenderGuard.run("waypoints") { WaypointRenderer.render(g) }
            RenderGuard.run("mouth-debug") { MouthDebug.render(g) }
            // These two check the hidden-HUD flag here; `render` performs the same check itself
            // after its network request.
            if (!mc.field_1690.field_1842) RenderGuard.run("gangwar-hud") { GangWarHud.render(g, mc) }
            if (!mc.field_1690.field_1842) RenderGuard.run("downed-hud") { DownedHud.render(g, mc) }
        }
    }

    /**
     * Everything below depends on `PhoneData.enabled`. `FullCityMap.ensureBuilt` is called on
     * every enabled frame before any other check.
     */
    private fun render(g: class_332) {
        if (!PhoneData.enabled) return
        FullCityMap.ensureBuilt()
        val mc = class_310.method_1551()
        // Without a player, nothing is drawn and no faction request is sent.
        val player = mc.field_1724 ?: return
        // The faction request sits above the hidden-HUD and open-phone returns, so positions keep
        // refreshing every 1.5 s even when nothing is drawn. A failing send is ignored and retried
        // on the next window.
        if (System.currentTimeMillis() - lastFacLocReq > 1500) {
            lastFacLocReq = System.currentTimeMillis()
            try { PhoneNet.send("""{"t":"faction.locs"}""") } catch (_: Throwable) {}
        }
        // HUD ausgeblendet (F1) → nichts zeichnen
        if (mc.field_1690.field_1842) return
        // Handy offen → kein HUD
        if (mc.field_1755 is PhoneScreen) return
        // The panel is 152 px wide and 64 px tall, right-aligned with an 8 px margin.
        // `chamferFrame` paints halos 4 px outside these bounds.
        val font = mc.field_1772
        val sw = mc.method_22683().method_4486()

        val panelW = 152
        val x0 = sw - panelW - 8
        val x1 = sw - 8
        val y0 = 8
        val y1 = y0 + 64
        chamferFrame(g, x0, y0, x1, y1, -368439008, 8)
        // The header stripe spans the top 14 px inside the frame with a gradient-style fill; the
        // last two numbers are its two colours.
        g.method_25296(x0 + 5, y0 + 3, x1 - 5, y0 + 17, 385875967, 0)
        // The player bust takes the rightmost 50 px of the panel, and the 1 px divider sits 4–5 px
        // left of it.
        val bustW = 50
        val bustX0 = x1 - bustW
        drawBust(g, bustX0, y0 + 4, x1 - 5, y1 - 4, player)
        g.method_25294(bustX0 - 5, y0 + 8, bustX0 - 4, y1 - 8, 520093695)

        val lx = x0 + 10
        // The three text lines sit at y offsets 6, 18 and 29; `money` renders a missing balance or
        // coin count as a dash.
        g.method_51433(font, "phone.example", lx, y0 + 6, -8399873, true)
        g.method_51433(font, "$ " + money(PhoneData.balance), lx, y0 + 18, -9120102, true)
        g.method_51433(font, "◆ " + money(PhoneData.coins), lx, y0 + 29, -1590982, true)
        // Vitals: 3 Balken mit Pixel-Icons
        val ix = lx
        // Bar width for a screen width `sw`: `vbx0` = `sw` − 139 and `bustX0` = `sw` − 58, so
        // `vbw` = (`sw` − 58) − 8 − (`sw` − 139) = 73 px, whatever the screen width.
        val vbx0 = lx + 11
        val vbw = bustX0 - 8 - vbx0
        var vy = y0 + 41
        // Health fraction is current over maximum; a non-positive maximum yields 0 instead of
        // dividing by zero.
        val hp = if (player.method_6063() > 0f) player.method_6032() / player.method_6063() else 0f
        vitalIcon(g, "heart", ix, vy - 1)
        bar(g, vbx0, vy, vbw, hp, -2075297); vy += 8
        vitalIcon(g, "burger", ix, vy - 1)
        val hunger = PhoneData.hunger
        // Server hunger is used when present, otherwise the player's own value; both are divided
        // by 20, so 20 fills the bar.
        bar(g, vbx0, vy, vbw, (hunger ?: player.method_7344().method_7586()) / 20f, -2056134); vy += 8
        vitalIcon(g, "drop", ix, vy - 1)
        val thirst = PhoneData.thirst
        // Missing thirst data counts as 20, so the bar shows full rather than empty.
        bar(g, vbx0, vy, vbw, (thirst ?: 20) / 20f, -12929312)

        // `below` is the top of the next row. Each row adds its height plus a gap: duty 13+3, job
        // 20+2, wanted 16+4, jail 22+4, stamina 17+3. With all rows present after an empty kill
        // feed, notifications start 88 px below that point.
        var below = y1 + 4
        below = GangWarHud.drawKillFeed(g, font, x0, x1, below)
        if (PhoneData.onDuty) { drawDuty(g, x0, x1, below); below += 16 }
        if (PhoneData.job != null) { drawJob(g, x0, x1, below, font); below += 22 }
        if (PhoneData.wanted > 0) { drawWanted(g, x0, x1, below); below += 20 }
        if (PhoneData.jailRemainMs > 0) { drawJail(g, x0, x1, below, font); below += 26 }
        if (PhoneData.staminaBreathless) { drawStamina(g, x0, x1, below, font); below += 20 }
        // Notifications start under whatever rows were drawn, so their position shifts as rows
        // appear and disappear.
        drawNotifications(g, mc, font, sw, below)
        drawMinimap(g, mc, player)
        drawCallBanner(g, mc, font, sw)
        drawSmsNotch(g, font, sw)
        drawDriveAssistOverlay(g, font, mc.method_22683().method_4502())
        val funkSh = mc.method_22683().method_4502()
        // Runs before `drawFunkEvent` in the same frame, so a newly detected talker's toast
        // appears immediately.
        tickFunkTalkers()
        drawFunkOverview(g, font, sw, funkSh)
        drawAdminJailBanner(g, font, sw)
        drawFunkTxBanner(g, font, sw)
        drawFunkEvent(g, font, sw, funkSh)
        drawLookTarget(g, mc, font, sw)

        // Tacho nur im Fahrzeug
        if (player.method_5765() && PhoneData.inVehicle)
            drawSpeedometer(g, player, mc.method_22683().method_4486(), mc.method_22683().method_4502())
        else { speedKmh = 0.0; lastNanos = 0L }
    }

    /** SMS-Hinweis: fährt oben mittig herein, bleibt kurz stehen und fährt wieder hinaus. */
    private fun drawSmsNotch(g: class_332, font: class_327, sw: Int) {
        // Airplane mode or disabled notifications suppress the notch entirely.
        if (PhoneData.airplane || !Prefs.notifications) return
        val at = PhoneData.smsNotifyAt
        // `smsNotifyAt` of 0 means nothing pending; an empty peer also hides it.
        if (at == 0L || PhoneData.smsNotifyPeer.isEmpty()) return
        val el = System.currentTimeMillis() - at
        // Timeline over 5500 ms: slide in during 0–300, hold, slide out during 5200–5500, then
        // hidden.
        if (el > 5500) return
        val h = 30
        // Example: at `el` = 150, `slideIn` = 0.5 and `slideOut` = 1 (its negative input clamps to
        // 0), so `prog` = 0.5 and `ease` = 0.75. `yTop` is then −30 + 36 × 0.75 = −3.
        val slideIn = (el / 300f).coerceIn(0f, 1f)
        val slideOut = 1f - ((el - 5200) / 300f).coerceIn(0f, 1f)
        val prog = minOf(slideIn, slideOut)
        // Quadratic ease-out: fast at the start of each slide and slow as it reaches rest.
        val ease = 1f - (1f - prog) * (1f - prog)
        val w = 170
        val x0 = sw / 2 - w / 2
        // `yTop` runs from −30 (fully above the screen) to 6 px below the top edge.
        val yTop = (-h + (h + 6) * ease).toInt()
        roundRect(g, x0, yTop, x0 + w, yTop + h, -267710698, 9)
        roundRect(g, x0 + 1, yTop + 1, x0 + w - 1, yTop + h - 1, -266854354, 8)
        g.method_25294(x0 + w / 2 - 16, yTop + 3, x0 + w / 2 + 16, yTop + 6, -16447733)
        roundRect(g, x0 + 8, yTop + 8, x0 + 18, yTop + h - 6, -12993032, 2)
        g.method_25294(x0 + 10, yTop + 10, x0 + 16, yTop + h - 10, -16052458)
        // Name and preview are cut by character count (18 and 24), not by pixel width.
        val name = PhoneData.smsNotifyName.take(18)
        g.method_51433(font, name, x0 + 24, yTop + 7, -1380106, false)
        val prev = PhoneData.smsNotifyPreview.take(24)
        g.method_51433(font, prev, x0 + 24, yTop + 17, -6311740, false)
        val hint = "[F1]"
        // The hint is right-aligned 8 px inside the notch's right edge.
        g.method_51433(font, hint, x0 + w - font.method_1727(hint) - 8, yTop + 12, -10169601, false)
    }

    /** Tastenhinweise nach dem Einsteigen: fahren 5s lang links ein und wieder hinaus. */
    private fun drawDriveAssistOverlay(g: class_332, font: class_327, sh: Int) {
        // `vehicleEnteredAt` of 0 means no entry was recorded; the overlay lives 5000 ms with 250
        // ms slides at both ends.
        val at = PhoneData.vehicleEnteredAt
        if (at == 0L) return
        val el = System.currentTimeMillis() - at
        if (el > 5000) return

        // Each entry is (key label, action name, on/off state); a null state draws no state
        // column, which is the case for the horn line.
        val lines = mutableListOf<Triple<String, String, Boolean?>>()
        lines.add(Triple("H", "Hupen", null))
        // Only premium adds the lane-assist and autopilot lines with their current states.
        if (PhoneData.premium) {
            lines.add(Triple("F4", "Spurhalte", PhoneData.laneAssistOn))
            lines.add(Triple("F5", "Autopilot", PhoneData.autopilotOn))
        }

        val slideIn = (el / 250f).coerceIn(0f, 1f)
        val slideOut = 1f - ((el - 4750) / 250f).coerceIn(0f, 1f)
        val prog = minOf(slideIn, slideOut)
        val ease = 1f - (1f - prog) * (1f - prog)
        val w = 150
        // Height is a 19 px header plus 12 px per line plus 3: 34 px for the horn line alone, 58
        // px with the premium lines.
        val h = 19 + lines.size * 12 + 3
        val xIn = 8
        // Slides horizontally from −150 (hidden left of the screen) to x = 8, using the same
        // ease-out as the notch.
        val x0 = (-w + (w + xIn) * ease).toInt()
        // Vertically centred on the screen.
        val y0 = sh / 2 - h / 2
        chamferFrame(g, x0, y0, x0 + w, y0 + h, -368439008, 8)
        g.method_25296(x0 + 5, y0 + 3, x0 + w - 5, y0 + 15, 385875967, 0)
        g.method_51433(font, "Steuerung", x0 + 10, y0 + 6, -8399873, true)
        val right = x0 + w - 10
        var ly = y0 + 19
        for ((key, name, on) in lines) {
            drawAssistLine(g, font, x0 + 10, right, ly, key, name, on)
            ly += 12
        }
    }

    /**
     * Draws a key cap sized to its label plus 6 px, the action name 6 px after it and, for a
     * non-null state, "AN" or "aus" right-aligned at `rightX`.
     */
    private fun drawAssistLine(g: class_332, font: class_327, x: Int, rightX: Int, y: Int,
                                keyLabel: String, name: String, on: Boolean?) {
        val kw = font.method_1727(keyLabel) + 6
        roundRect(g, x, y - 1, x + kw, y + 9, -14998474, 2)
        g.method_51433(font, keyLabel, x + 3, y, -1380106, false)
        g.method_51433(font, name, x + kw + 6, y, -4667688, false)
        if (on != null) {
            val state = if (on) "AN" else "aus"
            val col = if (on) -10299767 else -8747367
            g.method_51433(font, state, rightX - font.method_1727(state), y, col, false)
        }
    }

    /** Oberkörper des Spielers im Panel; schlägt das fehl, wird der Kopf gezeichnet. */
    private fun drawBust(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, player: class_1657) {
        // Sine sway of ±14 degrees with a period of 2π × 1.4 s ≈ 8.8 s, added to the body and head
        // yaw.
        val sway = (System.currentTimeMillis() / 1400.0).let { sin(it) }.toFloat() * 14f
        // Snapshots every rotation field that is overwritten below. The restore runs after the
        // try/catch, so the live player's real rotations come back even when drawing throws;
        // without it, the bust pose would leak into the actual player.
        val sYBody = player.field_6283; val sYHead = player.field_6241; val sYHeadO = player.field_6259
        val sYRot = player.method_36454(); val sXRot = player.method_36455(); val sYRotO = player.field_5982; val sXRotO = player.field_6004
        var ok = true
        try {
            // Current and previous values are set equal, so any interpolation between them yields
            // exactly the posed angle.
            player.field_6283 = 205f + sway; player.method_36456(player.field_6283); player.field_5982 = player.field_6283
            player.field_6241 = 190f + sway; player.field_6259 = player.field_6241
            player.method_36457(3f); player.field_6004 = 3f
            // A 180° rotation about Z is passed as the model pose; the camera rotation is
            // identity.
            val pose = Quaternionf().rotateZ(PI.toFloat())
            val cam = Quaternionf()
            // Offsets the model by 85% of the entity height, then draws it into the given box with
            // a scale of 70.
            val translate = Vector3f(0f, player.method_17682() * 0.85f, 0f)
            class_490.method_48472(g, x0, y0, x1, y1, 70f, translate, pose, cam, player)
        } catch (_: Throwable) { ok = false }
        // Rotationen wiederherstellen
        player.field_6283 = sYBody; player.field_6241 = sYHead; player.field_6259 = sYHeadO
        player.method_36456(sYRot); player.method_36457(sXRot); player.field_5982 = sYRotO; player.field_6004 = sXRotO
        // Fallback after a failed model draw: a 26 px head square in the top-right of the box. It
        // appears only for client player instances. While the head texture is not cached, a
        // request is made and a translucent square is drawn in its place.
        if (!ok) try {
            val clientPlayer = player as? class_742 ?: return
            val uid = clientPlayer.method_5667().toString()
            HeadRing.square(g, x1 - 30, y0 + 4, 26, true)
            val loc = HeadCache.locFor(uid)
            if (loc != null) { HeadCache.drawHead(g, loc, x1 - 30, y0 + 4, 26) }
            else { HeadCache.request(uid); g.method_25294(x1 - 30, y0 + 4, x1 - 4, y0 + 30, 1712329752) }
        } catch (_: Throwable) {}
    }

    /** Analoger Tacho unten mittig — Bogen aus Punkten, km/h aus Positions-Deltas. */
    private fun drawSpeedometer(g: class_332, player: class_1657, sw: Int, sh: Int) {
        // Speed comes from the horizontal position change over elapsed wall-clock time. A new
        // sample is taken only after more than 20 ms, so tiny `dt` values in fast frames cannot
        // produce huge spikes.
        val now = System.nanoTime()
        val px = player.method_23317(); val pz = player.method_23321()
        if (lastNanos != 0L) {
            val dt = (now - lastNanos) / 1e9
            if (dt > 0.02) {
                val dx = px - lastX; val dz = pz - lastZ
                // One block is treated as one metre. Example: 0.5 blocks in 0.05 s is 10 blocks/s,
                // × 3.6 = 36 km/h.
                val inst = Math.sqrt(dx * dx + dz * dz) / dt * 3.6   // m/s → km/h
                // Each accepted sample contributes 15%. Starting from 0 at a steady 36 km/h, the
                // display reads 5.4, then about 10.0, approaching 36 over a few dozen samples.
                speedKmh = speedKmh * 0.85 + inst.coerceIn(0.0, 400.0) * 0.15  // Glättung
                if (speedKmh < 1.5) speedKmh = 0.0
                lastX = px; lastZ = pz; lastNanos = now
            }
        } else { lastX = px; lastZ = pz; lastNanos = now }

        // Zahl nur alle 200ms aktualisieren
        val ms = System.currentTimeMillis()
        // Rounded to the nearest 5: 37.4 / 5 = 7.48 → 7 → 35.
        if (ms - lastSpeedShownMs > 200) { lastSpeedShownMs = ms; dispSpeed = (Math.round(speedKmh / 5.0) * 5).toInt() }
        // The gauge centre sits 60 px above the bottom edge with a 30 px radius.
        val cx = sw / 2; val cy = sh - 60; val r = 30
        // Halbbogen von links über oben nach rechts
        for (i in 0..40) {
            // 41 dots sweep from angle π (left) through π/2 (top) to 0 (right).
            val a = PI * (1.0 - i / 40.0)
            // Dot i lights when i/40 ≤ speed/200, so 100 km/h lights dots 0..20, and 200 km/h or
            // more lights all.
            val on = (i / 40.0) <= (speedKmh / 200.0).coerceIn(0.0, 1.0)  // 200 km/h Skalenende
            // Same three colours as the fuel gauge. Dots above 26 (over 135 km/h) switch to the
            // middle colour and dots above 34 (over 175 km/h) to the last.
            val col = when { i > 34 -> -50384; i > 26 -> -24822; else -> -13318311 }
            // Y is subtracted because screen y grows downward, keeping the arc above the centre.
            val x = cx + (cos(a) * r).toInt(); val y = cy - (sin(a) * r).toInt()
            g.method_25294(x - 1, y - 1, x + 2, y + 2, if (on) col else -14012872)
        }
        val font = class_310.method_1551().field_1772
        val txt = dispSpeed.toString()
        // Text is drawn at 1.6× scale, so its position is divided by 1.6 to keep the number
        // centred on `cx` in unscaled space.
        g.method_51448().pushMatrix(); g.method_51448().scale(1.6f, 1.6f)
        g.method_51433(font, txt, ((cx - font.method_1727(txt) * 1.6f / 2) / 1.6f).toInt(), ((cy - 8) / 1.6f).toInt(),
            -1, true)
        g.method_51448().popMatrix()
        g.method_51433(font, "km/h", cx - font.method_1727("km/h") / 2, cy + 4, -6311740, false)
        drawFuelGauge(g, cx, cy + 15, font)
    }

    /** Tankanzeige unter dem Tacho: grün → orange (<40%) → rot (<20%, blinkend). */
    private fun drawFuelGauge(g: class_332, cx: Int, gy: Int, font: class_327) {
        val fuel = PhoneData.driveFuelPct
        // Values outside 0..100 hide the gauge completely.
        if (fuel !in 0..100) return
        val gw = 66
        val gx0 = cx - gw / 2
        val low = fuel < 20
        // Toggles every 350 ms; used only when fuel is below 20%.
        val blinkOn = (System.currentTimeMillis() / 350) % 2 == 0L
        roundRect(g, gx0 - 2, gy - 2, gx0 + gw + 2, gy + 6, -871690474, 3)
        // Fill is 66 × fuel / 100 px with a minimum of 2 px above 0: 1% gives 0 → 2 px, 50% gives
        // 33 px.
        val fillW = if (fuel <= 0) 0 else (gw * fuel / 100).coerceAtLeast(2)
        val bar = when {
            low  -> if (blinkOn) -50384 else -10873582
            fuel < 40 -> -24822
            else      -> -13318311
        }
        if (fillW > 0) roundRect(g, gx0, gy, gx0 + fillW, gy + 4, bar, 2)
        val label = if (low) "RESERVE ${fuel}%" else "Tank ${fuel}%"
        val lcol = when { low -> if (blinkOn) -38048 else -4699580; else -> -6311740 }
        g.method_51433(font, label, cx - font.method_1727(label) / 2, gy + 9, lcol, false)
    }

    private fun drawJob(g: class_332, x0: Int, x1: Int, y: Int, font: class_327) {
        // `PhoneData.job` is read again because the caller's null check does not carry over to
        // this property. If it is null by now, only the empty box is drawn.
        roundRect(g, x0, y, x1, y + 20, -1727000552, 5)
        val job = PhoneData.job ?: return
        g.method_51433(font, job, x0 + 7, y + 3, -1643275, false)
        val lvl = "Lv ${PhoneData.jobLevel}"
        g.method_51433(font, lvl, x1 - font.method_1727(lvl) - 7, y + 3, -4218294, false)
        // Fortschrittsbalken → nächstes Level
        val bx0 = x0 + 7; val bx1 = x1 - 7; val bw = bx1 - bx0
        roundRect(g, bx0, y + 13, bx0 + bw, y + 17, 0x66000000, 2)
        // `jobXp` is the progress fraction toward the next level; the fill is at least 2 px once
        // it is above 0.
        val f = PhoneData.jobXp.coerceIn(0.0, 1.0)
        if (f > 0) roundRect(g, bx0, y + 13, bx0 + (bw * f).toInt().coerceAtLeast(2), y + 17, -12993032, 2)
    }

    /**
     * The row is 13 px tall; `render` advances 16 px for it.
     */
    private fun drawDuty(g: class_332, x0: Int, x1: Int, y: Int) {
        roundRect(g, x0, y, x1, y + 13, -15583971, 5)
        g.method_25294(x0 + 6, y + 4, x0 + 11, y + 9, -13318311)
        val font = class_310.method_1551().field_1772
        g.method_51433(font, "IM DIENST", x0 + 15, y + 3, -8458080, false)
    }

    // Fahndungsstufe als 5 gezeichnete Sterne; ab Stufe 4 blinkend.
    private fun drawWanted(g: class_332, x0: Int, x1: Int, y: Int) {
        // Level clamps to 0..5. From level 4, the lit stars alternate to white every 400 ms.
        val lvl = PhoneData.wanted.coerceIn(0, 5)
        val blink = lvl >= 4 && (System.currentTimeMillis() / 400) % 2 == 0L
        val w = x1 - x0
        roundRect(g, x0, y, x1, y + 16, -1727000552, 5)
        val active = if (blink) -1 else -15360
        // Five 12 px cells centred in the row: with the 152 px panel, `startX` = `x0` + (152 − 60)
        // / 2 = `x0` + 46, and each star is centred 6 px into its cell with radius 5.
        val sw = 12; val startX = x0 + (w - sw * 5) / 2
        for (i in 0 until 5) starShape(g, startX + i * sw + 6, y + 8, 5.0, if (i < lvl) active else -12960184)
    }

    // Haft-Anzeige: Restzeit + Balken
    private fun drawJail(g: class_332, x0: Int, x1: Int, y: Int, font: class_327) {
        val remain = PhoneData.jailRemainMs
        // `total` is at least `remain` and at least 1, so the fraction stays ≤ 1 and never divides
        // by zero.
        val total = PhoneData.jailTotalMs.coerceAtLeast(remain).coerceAtLeast(1L)
        val secs = (remain / 1000).coerceAtLeast(0L)
        // Minutes and seconds; 90 000 ms remaining shows "1:30", and minutes keep counting past
        // 60.
        val clock = "%d:%02d".format(secs / 60, secs % 60)
        roundRect(g, x0, y, x1, y + 22, -367783912, 6)
        g.method_25294(x0, y + 3, x0 + 3, y + 19, -2075297)
        g.method_51433(font, "⛓ In Haft", x0 + 9, y + 4, -38037, true)
        val cw = font.method_1727(clock)
        g.method_51433(font, clock, x1 - 6 - cw, y + 4, -15360, true)
        val bx0 = x0 + 9; val bx1 = x1 - 8; val bw = bx1 - bx0
        val by = y + 15
        g.method_25294(bx0, by, bx1, by + 3, -14012872)
        // This bar shows the remaining share and shrinks over time; the admin jail banner shows
        // the served share instead.
        val frac = ((remain.toDouble()) / total).coerceIn(0.0, 1.0)
        g.method_25294(bx0, by, bx0 + (bw * frac).toInt(), by + 3, -2075297)
    }

    /** AdminJail-Banner oben mittig: Restzeit, Grund, Fortschritt und Richtung zum Kreis. */
    private fun drawAdminJailBanner(g: class_332, font: class_327, sw: Int) {
        // Hidden unless `AdminJailData.hudOn`. The remaining time comes from `smoothRemainMs`
        // rather than a raw field.
        if (!AdminJailData.hudOn) return
        val mc = class_310.method_1551()
        val remain = AdminJailData.smoothRemainMs()
        val total = AdminJailData.hudTotalMs.coerceAtLeast(remain).coerceAtLeast(1L)
        val working = AdminJailData.hudInCircle
        val secs = (remain / 1000).coerceAtLeast(0L)
        // Hours appear from 3600 s up: 3725 s gives "1:02:05", and 125 s gives "2:05".
        val clock = if (secs >= 3600) "%d:%02d:%02d".format(secs / 3600, secs % 3600 / 60, secs % 60)
                    else "%d:%02d".format(secs / 60, secs % 60)

        val w = 250
        val x0 = (sw - w) / 2; val x1 = x0 + w
        val y0 = 6; val h = 46
        // `pulse` oscillates 0..1 with a period of 2π × 260 ms ≈ 1.63 s and drives the accent and
        // hint alpha.
        val pulse = ((sin(System.currentTimeMillis() / 260.0) + 1.0) / 2.0).toFloat()
        // While the time runs, the accent is a fixed colour. Otherwise red stays at 224 while
        // green pulses 85..125 and blue 95..125.
        val accent = if (working) -9120102
                     else argb(255, 224, (85 + 40 * pulse).toInt(), (95 + 30 * pulse).toInt())

        roundRect(g, x0, y0, x1, y0 + h, -267382247, 6)
        g.method_25294(x0, y0, x1, y0 + 2, accent)
        // Seven 2 px bars at x offsets 6, 11, …, 36 form the icon left of the title.
        for (bx in (x0 + 6) until (x0 + 40) step 5)
            g.method_25294(bx, y0 + 3, bx + 2, y0 + 13, 654311423)
        g.method_51433(font, "ADMINJAIL", x0 + 46, y0 + 5, accent, true)
        val state = if (working) "Zeit läuft" else "Zeit steht"
        g.method_51433(font, state, x1 - 6 - font.method_1727(state), y0 + 5,
            if (working) -9120102 else -15360, true)

        // The clock is drawn at 1.55× scale; its coordinates are divided by the scale to land at
        // `x0` + 8, `y0` + 15.
        val sc = 1.55f
        g.method_51448().pushMatrix(); g.method_51448().scale(sc, sc)
        g.method_51433(font, clock, ((x0 + 8) / sc).toInt(), ((y0 + 15) / sc).toInt(),
            if (working) -1 else -15360, true)
        g.method_51448().popMatrix()
        // The reason is cut to 60 characters. The "von" line is drawn only for a non-blank
        // `hudBy`.
        g.method_51433(font, AdminJailData.hudReason.take(60), x0 + 70, y0 + 16, -1512206, true)
        val by = if (AdminJailData.hudBy.isNotBlank()) "von ${AdminJailData.hudBy}" else ""
        if (by.isNotEmpty()) g.method_51433(font, by, x0 + 70, y0 + 26, -6642766, true)

        // Fortschritt: Anteil der bereits abgesessenen Zeit
        val bx0 = x0 + 8; val bx1 = x1 - 8; val bw = bx1 - bx0
        val by0 = y0 + h - 9
        g.method_25294(bx0, by0, bx1, by0 + 3, -14012872)
        // Served share: with 60 s of 240 s remaining, `frac` = 1 − 0.25 = 0.75 of the bar is
        // filled.
        val frac = 1.0 - ((remain.toDouble()) / total).coerceIn(0.0, 1.0)
        g.method_25294(bx0, by0, bx0 + (bw * frac).toInt(), by0 + 3, accent)

        val hintY = y0 + h + 3
        // Outside the circle, the hint pill's alpha pulses between 140 and 200.
        if (!working) {
            val hint = "Stell dich in den roten Kreis — sonst läuft deine Zeit nicht."
            val hw = font.method_1727(hint) + 14
            roundRect(g, (sw - hw) / 2, hintY, (sw + hw) / 2, hintY + 13,
                argb((140 + 60 * pulse).toInt(), 70, 12, 16), 4)
            g.method_51433(font, hint, (sw - font.method_1727(hint)) / 2, hintY + 3, -9764, true)
            // Richtungspfeil zum Kreis, solange man draußen steht
            if (AdminJailData.hudHasCircle) {
                val p = mc.field_1724
                if (p != null) {
                    val dx = AdminJailData.hudCircleX - p.method_23317()
                    val dz = AdminJailData.hudCircleZ - p.method_23321()
                    val dist = sqrt(dx * dx + dz * dz)
                    // The world bearing minus the player's yaw: a circle straight ahead gives π,
                    // which arrow draws pointing up.
                    val rel = atan2(dx, -dz) - Math.toRadians(p.method_36454().toDouble())
                    val cx = sw / 2; val cy = hintY + 26
                    // Example: circle due north and player facing north (yaw 180). `rel` = 0 − π =
                    // −π, the same direction as π, so the arrow points up.
                    arrow(g, cx, cy, rel, accent)
                    // Horizontal distance only, rounded to whole metres.
                    val d = "%.0fm".format(dist)
                    g.method_51433(font, d, cx + 12, cy - 4, -9764, true)
                }
            }
        } else {
            // Seconds until the circle moves, floored and never negative.
            val nm = (AdminJailData.hudNextMoveMs / 1000).coerceAtLeast(0L)
            val hint = "Kreis wandert in ${nm}s weiter"
            g.method_51433(font, hint, (sw - font.method_1727(hint)) / 2, hintY + 1, -7358047, true)
        }
    }

    /** kleiner Richtungspfeil, rad: π = oben/vor dir */
    private fun arrow(g: class_332, cx: Int, cy: Int, rad: Double, color: Int) {
        // Eight axis-aligned bars along the direction (−sin, cos). At step t (0..7/8) each is
        // centred len × (t − 0.5) from the middle with half-width (1 − t) × 4, from 8 px wide at
        // the base down to 1 px at the tip. At `rad` = π the direction is (0, −1), so the tip is
        // at the top.
        val len = 7.0
        val sin = kotlin.math.sin(rad); val cos = kotlin.math.cos(rad)
        for (i in 0..7) {
            val t = i / 8.0
            val hw = (1.0 - t) * 4.0
            val px = cx - sin * (len * (t - 0.5)); val py = cy + cos * (len * (t - 0.5))
            g.method_25294((px - hw).toInt(), (py - 1).toInt(), (px + hw).toInt(), (py + 1).toInt(), color)
        }
    }

    /**
     * Packs channels as ARGB after clamping each to 0..255, so an overflowing channel cannot spill
     * into its neighbour. Example: `argb`(255, 224, 125, 125).
     */
    private fun argb(a: Int, r: Int, g: Int, b: Int): Int =
        (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /** Gefüllter 5-Zack-Stern aus Dreiecken um das Zentrum. */
    private fun starShape(g: class_332, cx: Int, cy: Int, r: Double, color: Int) {
        // 10 Eckpunkte abwechselnd {r, r*0.42}
        val pts = Array(10) { i -> val rad = if (i % 2 == 0) r else r * 0.42; val a = -PI / 2 + i * PI / 5;
            // Ten points alternate between outer radius `r` and inner radius 0.42 × `r`, starting
            // at −π/2 (straight up) and stepping 36°.
            doubleArrayOf(cx + cos(a) * rad, cy + sin(a) * rad) }
        // Each consecutive point pair forms a triangle with the centre; the ten triangles fan out
        // into the filled star.
        for (i in 0 until 10) {
            val p1 = pts[i]; val p2 = pts[(i + 1) % 10]
            fillTriangle(g, cx.toDouble(), cy.toDouble(), p1[0], p1[1], p2[0], p2[1], color)
        }
    }

    // Minimap links unten: 3D-Darstellung wenn möglich, sonst flache Karte mit Markern.
    private fun drawMinimap(g: class_332, mc: class_310, player: class_1657) {
        // Skipped while the large map screen is open.
        if (mc.field_1755 is MapScreen) return
        // Panel of 172 × 108 px in the bottom-left corner with an 8 px margin.
        val w = 172; val h = 108
        val sh = mc.method_22683().method_4502()
        val x0 = 8; val y1 = sh - 8; val y0 = y1 - h; val x1 = x0 + w
        val cx = (x0 + x1) / 2; val cy = (y0 + y1) / 2
        val range = 46.0
        // Flat-map scale: (54 − 5) / 46 ≈ 1.065 px per block, so 46 blocks reach the inner top and
        // bottom edges.
        val scale = (h / 2.0 - 5) / range

        val font = mc.field_1772
        // Position per Partial-Tick interpoliert
        val pt = try { mc.method_61966().method_60637(true).toDouble() } catch (_: Throwable) { 1.0 }
        // Interpolates between the previous tick's coordinates and the current ones by the partial
        // tick, so the map follows the player smoothly between ticks.
        val px = player.field_6014 + (player.method_23317() - player.field_6014) * pt
        val pz = player.field_5969 + (player.method_23321() - player.field_5969) * pt

        chamferFrame(g, x0, y0, x1, y1, -16051680, 8)
        // If reading the preference throws, the 3D view is assumed.
        val want3d = try { Prefs.minimap3d } catch (_: Throwable) { true }
        var rendered3d = false
        // `rendered3d` stays false when the mesh is not ready or submission throws, which sends
        // the frame down the flat-map branch.
        if (want3d) {
            Minimap3D.maybeRebuild()
            rendered3d = try {
                submitMinimap3D(g, x0 + 5, y0 + 5, x1 - 5, y1 - 5,
                    player.method_36454(), px, pz)
            } catch (_: Throwable) { false }
        }
        // Opens the clip region for the inner map area; the matching call after the self marker
        // closes it, so everything drawn in between is clipped.
        g.method_44379(x0 + 5, y0 + 5, x1 - 5, y1 - 5)
        if (rendered3d) {
            // Zonen durch dieselbe geneigte Projektion wie die 3D-Karte
            SafeZoneOverlay.request()
            // Tilted projection matching the 3D mesh: the world offset is rotated by yaw into
            // sideways (`right`) and ahead (`fwd`) parts. Screen y then combines height ×
            // cos(tilt) and ahead × sin(tilt).
            val yawR = Math.toRadians(player.method_36454().toDouble())
            val cyaw = cos(yawR); val syaw = sin(yawR)
            val stilt = sin(Math.toRadians(MINI3D_TILT_DEG)); val ctilt = cos(Math.toRadians(MINI3D_TILT_DEG))
            val pxPerBlock = (y1 - 5 - (y0 + 5)) / MINI3D_BLOCKS_TALL
            // Heights are measured from the floored mesh base, as in `submitMinimap3D`. Example: a
            // point 10 blocks ahead at base height lands about 1.81 × 10 × sin 44° ≈ 12.6 px above
            // the centre.
            val meshFy = floor(Minimap3D.baseY.toDouble())
            SafeZoneOverlay.draw(g, font, { wx, wz, wy ->
                val a = wx - px; val b = wz - pz
                val right = a * cyaw + b * syaw
                val fwd = -a * syaw + b * cyaw
                val my = wy - meshFy
                doubleArrayOf(cx - pxPerBlock * right,
                    cy - pxPerBlock * (my * ctilt + fwd * stilt))
            }, false, x1 - 5, y1 - 5)
        }
        // Flat, north-up map drawn when the 3D view did not render.
        if (!rendered3d) {
        // Terrain imagery uses the same centre, player position and scale as every marker below.
        val hasTerrain = TerrainMap.render(g, x0 + 5, y0 + 5, x1 - 5, y1 - 5, px, pz, scale)
        if (!hasTerrain) {
            // Raster als Orientierung, solange keine Geländekarte da ist
            val grid = 13.0
            for (xx in (x0 + 6) until (x1 - 5) step grid.toInt())
                g.method_25294(xx, y0 + 5, xx + 1, y1 - 5, -15589318)
            for (yy in (y0 + 6) until (y1 - 5) step grid.toInt())
                g.method_25294(x0 + 5, yy, x1 - 5, yy + 1, -15589318)
        }
        TurfOverlay.request()
        // The flat projection is a plain offset × scale from the map centre, with no rotation.
        val miniProj = TurfOverlay.Projection { wx, wz ->
            doubleArrayOf(cx + (wx - px) * scale, cy + (wz - pz) * scale)
        }
        SafeZoneOverlay.request()
        SafeZoneOverlay.draw(g, font, { wx, wz, _ ->
            doubleArrayOf(cx + (wx - px) * scale, cy + (wz - pz) * scale)
        }, false, x1 - 5, y1 - 5)
        TurfOverlay.draw(g, font, miniProj, false, x1 - 5, y1 - 5)
        TurfOverlay.drawFlagMarker(g, miniProj, x0 + 6, y0 + 6, x1 - 6, y1 - 6)
        // Markers are drawn only when their screen point lies at least 6 px inside the frame.
        for (m in MapMarkers.nearestFiltered(PhoneData.worldMarkers, px, pz)) {
            val sx = cx + ((m.x - px) * scale).toInt()
            val sy = cy + ((m.z - pz) * scale).toInt()
            if (sx >= x0 + 6 && sx <= x1 - 6 && sy >= y0 + 6 && sy <= y1 - 6)
                MapMarkers.drawMarker(g, sx, sy, m.name, m.cat, 4)
        }
        // Fraktionsmitglieder als Köpfe; sichtbare Spieler mit interpolierter Live-Position
        for (loc in PhoneData.factionLocs) {
            // A faction member loaded in the world is matched by UUID string and uses an
            // interpolated live position. Otherwise the server-sent `loc.x`/`loc.z` is used.
            val live = try {
                mc.field_1687?.method_18456()?.firstOrNull { it.method_5667().toString() == loc.uuid }
            } catch (_: Throwable) { null }
            val wx = if (live != null) live.field_6014 + (live.method_23317() - live.field_6014) * pt else loc.x
            val wz = if (live != null) live.field_5969 + (live.method_23321() - live.field_5969) * pt else loc.z
            val sx = cx + ((wx - px) * scale).toInt()
            val sy = cy + ((wz - pz) * scale).toInt()
            // The 10 px bottom margin leaves room for the name label under the head.
            if (sx >= x0 + 8 && sx <= x1 - 8 && sy >= y0 + 8 && sy <= y1 - 10) {
                val head = HeadCache.locFor(loc.uuid)
                // Live members count as online. Otherwise the cached online state is used, and an
                // unknown state counts as online.
                val onl = if (live != null) true else (HeadCache.isOnline(loc.uuid) ?: true)
                if (head != null) {
                    HeadRing.square(g, sx - 4, sy - 4, 8, onl)
                    HeadCache.drawHead(g, head, sx - 4, sy - 4, 8)
                } else {
                    HeadCache.request(loc.uuid)
                    disc(g, sx, sy, 3, HeadRing.colorFor(onl))
                }
                // Name klein unter dem Kopf
                val nm = loc.name.substringBefore(" (")
                // The label is drawn at 0.6× scale: its width is measured at that scale, and its
                // coordinates are divided by 0.6 inside the scaled matrix.
                val nw = (font.method_1727(nm) * 0.6f).toInt()
                g.method_25294(sx - nw / 2 - 1, sy + 5, sx + nw / 2 + 1, sy + 12, -1728053248)
                g.method_51448().pushMatrix(); g.method_51448().scale(0.6f, 0.6f)
                g.method_51433(font, nm, ((sx - nw / 2) / 0.6f).toInt(), ((sy + 6) / 0.6f).toInt(), -6298625, false)
                g.method_51448().popMatrix()
            }
        }
        // Routenlinie ab der aktuellen Position
        if (PhoneData.navActive) {
            // The route is a flat array of x,y,z triples starting at the player's projected point.
            // Stepping `s` by 3 pairs point `s` with point `s` + 3, and y is ignored here.
            val rt = forwardWorldRoute(px, pz)
            if (rt.size >= 6) {
                var s = 0
                while (s + 5 < rt.size) {
                    val ax = cx + (rt[s] - px) * scale; val az = cy + (rt[s + 2] - pz) * scale
                    val bx = cx + (rt[s + 3] - px) * scale; val bz = cy + (rt[s + 5] - pz) * scale
                    // One 2 × 2 dot per pixel of segment length, at least one step. Dots outside
                    // the inset area are skipped rather than clamped.
                    val steps = maxOf(1, Math.hypot(bx - ax, bz - az).toInt())
                    for (k in 0..steps) {
                        val t = k.toDouble() / steps
                        val lx = (ax + (bx - ax) * t).toInt(); val ly = (az + (bz - az) * t).toInt()
                        if (lx in (x0 + 6)..(x1 - 6) && ly in (y0 + 6)..(y1 - 6))
                            g.method_25294(lx - 1, ly - 1, lx + 1, ly + 1, -12993032)
                    }
                    s += 3
                }
            }
        }
        if (PhoneData.navActive) {
            // The destination is clamped to the inset edge, so a far target stays visible as a pin
            // on the border.
            val sx = (cx + (PhoneData.navX - px) * scale).toInt().coerceIn(x0 + 6, x1 - 6)
            val sy = (cy + (PhoneData.navZ - pz) * scale).toInt().coerceIn(y0 + 6, y1 - 6)
            disc(g, sx, sy, 2, -12993032)
            g.method_25294(sx, sy - 4, sx + 1, sy + 5, -12993032)
        }
        }

        // Updated every frame in both modes before any self-marker drawing.
        SelfMarker.update()
        // Überdacht → grauer Selbstmarker
        val covered = try {
            val lvl = mc.field_1687
            lvl != null && !lvl.method_8311(player.method_24515().method_10084())
        } catch (_: Throwable) { false }
        val selfCol = if (covered) -6642770 else -16087809
        if (rendered3d) {
            // The car model gets the full frame as its clip box, not the inset area.
            val mmScissor = class_8030(x0, y0, x1 - x0, y1 - y0)
            SelfMarker.drawBeacon(g, cx, cy, 30)
            if (SelfMarker.driving()) {
                // The 3D map rotates with the camera, so the car heading is drawn relative to the
                // player yaw.
                val relDeg = SelfMarker.carHeadingDeg() - player.method_36454()
                // Fallbacks go from the car model to a flat car shape. On foot, the chain is
                // character model, then head marker, then a plain triangle with a white centre
                // dot.
                if (!SelfMarker.submitCarModel(g, cx, cy, 30, relDeg, mmScissor)) {
                    val relRad = Math.toRadians(relDeg.toDouble())
                    SelfMarker.drawCar(g, cx.toDouble(), cy.toDouble(), 8.0, 4.5, sin(relRad), -cos(relRad),
                        SelfMarker.bodyColor())
                }
            } else if (!SelfMarker.drawCharacter(g, cx, cy, 22, 0f, covered)
                && !SelfMarker.drawHeadMarker(g, cx, cy, 12, 0.0, -1.0, selfCol)) {
                fillTriangle(g, cx.toDouble(), (cy - 6).toDouble(), (cx - 5).toDouble(), (cy + 5).toDouble(),
                    (cx + 5).toDouble(), (cy + 5).toDouble(), selfCol)
                disc(g, cx, cy, 1, -1)
            }

            // Ziel außerhalb der Karte: Richtungspfeil am Kartenrand
            if (PhoneData.navActive) {
                val ddx = PhoneData.navX - px; val ddz = PhoneData.navZ - pz
                val dist = hypot(ddx, ddz)
                // Beyond 55 blocks, an arrow is placed on the map border in the direction of the
                // destination.
                if (dist > 55.0) {
                    val yawR = Math.toRadians(player.method_36454().toDouble())
                    val s = sin(yawR); val c = cos(yawR)
                    // Splits the offset into sideways and ahead parts in the player's frame. The
                    // ahead part is scaled by sin 54° ≈ 0.81 to approximate the tilted view, and x
                    // is negated to match the mirrored projection above.
                    val lat = ddx * c + ddz * s; val fwd = -ddx * s + ddz * c
                    var vx = -lat; var vy = -fwd * sin(Math.toRadians(54.0))
                    val n = hypot(vx, vy)
                    if (n > 1e-4) {
                        vx /= n; vy /= n
                        // Ray-to-box hit: `t` is the smaller distance at which the direction
                        // reaches half-width 74 or half-height 42. For direction (1, 0), `t` = 74
                        // and the arrow sits 74 px right of centre.
                        val halfW = (x1 - x0) / 2.0 - 12; val halfH = (y1 - y0) / 2.0 - 12
                        val tX = if (abs(vx) > 1e-4) halfW / abs(vx) else Double.MAX_VALUE
                        val tY = if (abs(vy) > 1e-4) halfH / abs(vy) else Double.MAX_VALUE
                        val t = minOf(tX, tY)
                        val ex = cx + vx * t; val ey = cy + vy * t
                        val perpX = -vy; val perpY = vx
                        fillTriangle(g, ex + vx * 5, ey + vy * 5, ex - vx * 2 + perpX * 4, ey - vy * 2 + perpY * 4,
                            ex - vx * 2 - perpX * 4, ey - vy * 2 - perpY * 4, -12993032)
                    }
                }
            }
        } else {
            // On the flat map, (−sin yaw, cos yaw) is the player's facing in world x/z, which
            // equals screen x/y.
            val yawR = Math.toRadians(player.method_36454().toDouble())
            val fx = -sin(yawR)
            val fz = cos(yawR)
            if (SelfMarker.driving()) {
                val hRad = Math.toRadians(SelfMarker.carHeadingDeg().toDouble())
                SelfMarker.drawCar(g, cx.toDouble(), cy.toDouble(), 8.0, 4.5, -sin(hRad), cos(hRad),
                    SelfMarker.bodyColor())
            } else if (!SelfMarker.drawHeadMarker(g, cx, cy, 12, fx, fz, selfCol)) {
                // `(rx, rz)` is perpendicular to facing. The tip is 8 px ahead and the base
                // corners are 4 px behind and 5 px to each side.
                val rx = -fz
                val rz = fx
                val tipX = cx + fx * 8
                val tipY = cy + fz * 8
                val blX = cx - fx * 4 + rx * 5
                val blY = cy - fz * 4 + rz * 5
                val brX = cx - fx * 4 - rx * 5
                val brY = cy - fz * 4 - rz * 5
                fillTriangle(g, tipX, tipY, blX, blY, brX, brY, selfCol)
                disc(g, tipX.toInt(), tipY.toInt(), 1, -1)
            }
        }

        g.method_44380()
        // N-Markierung am Kartenrand
        val th = if (rendered3d) Math.toRadians(180.0 - player.method_36454()) else 0.0
        val dx = sin(th); val dy = -cos(th)
        val halfW = (w / 2 - 9).toDouble(); val halfH = (h / 2 - 9).toDouble()
        // Same ray-to-box method as the destination arrow, with half extents 77 and 45; 1e9 stands
        // in when an axis component is near zero.
        val t = minOf(if (abs(dx) > 1e-4) halfW / abs(dx) else 1e9, if (abs(dy) > 1e-4) halfH / abs(dy) else 1e9)
        val nx = (cx + dx * t).toInt() - 2; val ny = (cy + dy * t).toInt() - 4
        g.method_51433(font, "N", nx, ny, -38037, true)

        // Hinweis über der Karte: [M] öffnet die große Karte
        val hint = "M · Karte"
        // The hint pill sits above the map, overlapping the frame's top edge by 3 px, with an
        // accent line on its bottom row.
        val hw = font.method_1727(hint) + 12
        roundRect(g, cx - hw / 2, y0 - 9, cx + hw / 2, y0 + 3, -435482080, 4)
        g.method_25294(cx - hw / 2 + 1, y0 + 2, cx + hw / 2 - 1, y0 + 3, -12993032)
        g.method_51433(font, hint, cx - font.method_1727(hint) / 2, y0 - 7, -6298625, true)
    }

    /** Reicht die 3D-Minimap als Picture-in-Picture-Zustand ein; false, wenn das Mesh noch nicht bereit ist. */
    private fun submitMinimap3D(g: class_332, cx0: Int, cy0: Int, cx1: Int, cy1: Int,
                                yaw: Float, px: Double, pz: Double): Boolean {
        // Returns false while the mesh is not ready, so the caller falls back to the flat map.
        if (!Minimap3D.ready) return false
        val scissor = class_8030(cx0, cy0, cx1 - cx0, cy1 - cy0)
        // Koordinaten relativ zum Mesh-Ursprung
        val offX = (px - Minimap3D.originX).toFloat()
        val offZ = (pz - Minimap3D.originZ).toFloat()
        val nav = PhoneData.navActive
        val meshFy = floor(Minimap3D.baseY.toDouble()).toFloat()
        val navMx = (PhoneData.navX - Minimap3D.originX).toFloat()
        val navMz = (PhoneData.navZ - Minimap3D.originZ).toFloat()
        // The destination column runs from 3 blocks below to 40 blocks above `navY`, measured from
        // the floored mesh base.
        val navY0 = (PhoneData.navY - 3.0).toFloat() - meshFy
        val navY1 = (PhoneData.navY + 40.0).toFloat() - meshFy
        val rw = if (nav) forwardWorldRoute(px, pz) else DoubleArray(0)
        val ox = Minimap3D.originX
        val oz = Minimap3D.originZ
        // The route is converted triple by triple into mesh space: x and z relative to the origin,
        // y relative to the base. A trailing partial triple is left at 0.
        val route = FloatArray(rw.size)
        var i = 0
        while (i + 2 < rw.size) {
            route[i] = (rw[i] - ox).toFloat()
            route[i + 1] = rw[i + 1].toFloat() - meshFy
            route[i + 2] = (rw[i + 2] - oz).toFloat()
            i += 3
        }
        val state = MinimapPipState(cx0, cy0, cx1, cy1, yaw, MINI3D_TILT_DEG.toFloat(), MINI3D_BLOCKS_TALL.toFloat(),
            offX, offZ, scissor, nav, navMx, navMz, navY0, navY1, -12993032, route)
        // The assembled state is handed to the draw context, and true is returned once it is
        // submitted.
        g.field_59826.method_70922(state)
        return true
    }

    /** Route ab dem nächstgelegenen Punkt auf der Strecke (Projektion des Spielers auf das nächste Segment). */
    private fun forwardWorldRoute(px: Double, pz: Double): DoubleArray {
        // Routes with fewer than two points are returned as the same array.
        val rt = PhoneData.navRoute
        if (rt.size < 6) return rt
        val n = rt.size / 3
        var bestSeg = 0; var bestT = 0.0; var bestD = Double.MAX_VALUE
        // For each segment, the player is projected onto it with `t` clamped to 0..1, and the
        // closest projection wins. A zero-length segment uses `t` = 0, and ties keep the earlier
        // segment because of the strict comparison.
        for (i in 0 until n - 1) {
            val ax = rt[i * 3]; val az = rt[i * 3 + 2]
            val bx = rt[(i + 1) * 3]; val bz = rt[(i + 1) * 3 + 2]
            val dx = bx - ax; val dz = bz - az
            val len2 = dx * dx + dz * dz
            val t = if (len2 < 1e-9) 0.0 else (((px - ax) * dx + (pz - az) * dz) / len2).coerceIn(0.0, 1.0)
            val cxp = ax + t * dx; val czp = az + t * dz
            val d = (px - cxp) * (px - cxp) + (pz - czp) * (pz - czp)
            if (d < bestD) { bestD = d; bestSeg = i; bestT = t }
        }
        val ax = rt[bestSeg * 3]; val ay = rt[bestSeg * 3 + 1]; val az = rt[bestSeg * 3 + 2]
        val bx = rt[(bestSeg + 1) * 3]; val by = rt[(bestSeg + 1) * 3 + 1]; val bz = rt[(bestSeg + 1) * 3 + 2]
        // Output is the projected point, including interpolated y, followed by every later vertex.
        // Example: route x/z (0,0),(10,0),(20,0) and player at (4,3): segment 0 gives `t` = 0.4
        // and a distance² of 9, beating segment 1's 45. The result is (4,0),(10,0),(20,0): 9
        // values.
        val out = DoubleArray((n - bestSeg) * 3)
        out[0] = ax + (bx - ax) * bestT; out[1] = ay + (by - ay) * bestT; out[2] = az + (bz - az) * bestT
        var w = 3
        for (k in bestSeg + 1 until n) {
            out[w++] = rt[k * 3]; out[w++] = rt[k * 3 + 1]; out[w++] = rt[k * 3 + 2]
        }
        return out
    }

    private fun fillTriangle(g: class_332, ax: Double, ay: Double, bx: Double, by: Double,
                             cx: Double, cy: Double, color: Int) {
        // Scanline fill over the bounding box. Each pixel centre is tested against the three
        // edges.
        val minX = floor(minOf(ax, bx, cx)).toInt()
        val maxX = ceil(maxOf(ax, bx, cx)).toInt()
        val minY = floor(minOf(ay, by, cy)).toInt()
        val maxY = ceil(maxOf(ay, by, cy)).toInt()
        for (y in minY..maxY) {
            var sx = Int.MIN_VALUE
            for (x in minX..maxX) {
                val px = x + 0.5; val py = y + 0.5
                val d1 = cross(ax, ay, bx, by, px, py)
                val d2 = cross(bx, by, cx, cy, px, py)
                val d3 = cross(cx, cy, ax, ay, px, py)
                // Inside when no edge value is negative or none is positive, so either winding
                // order fills; points exactly on an edge count as inside.
                val inside = !(d1 < 0 || d2 < 0 || d3 < 0) || !(d1 > 0 || d2 > 0 || d3 > 0)
                // Consecutive inside pixels are merged into one rectangle per run. A run still
                // open at the end of a row is flushed after the inner loop.
                if (inside && sx == Int.MIN_VALUE) sx = x
                if (!inside && sx != Int.MIN_VALUE) { g.method_25294(sx, y, x, y + 1, color); sx = Int.MIN_VALUE }
            }
            if (sx != Int.MIN_VALUE) g.method_25294(sx, y, maxX + 1, y + 1, color)
        }
    }

    /**
     * Z component of (b − a) × (c − a): its sign tells which side of edge a→b the point c lies on,
     * and it is 0 on the line.
     */
    private fun cross(ax: Double, ay: Double, bx: Double, by: Double, cx: Double, cy: Double): Double =
        (bx - ax) * (cy - ay) - (by - ay) * (cx - ax)

    /** Anvisierter Spieler: Name, optionales Abzeichen (Gesucht/Dienst) und Interaktionshinweis. */
    private fun drawLookTarget(g: class_332, mc: class_310, font: class_327, sw: Int) {
        // Needs both a target UUID and name. The target expires 1500 ms after `lookAt` and is
        // hidden while any screen is open.
        if (PhoneData.lookUuid.isEmpty() || PhoneData.lookName.isEmpty()) return
        if (System.currentTimeMillis() - PhoneData.lookAt > 1500) return
        if (mc.field_1755 != null) return
        val sh = mc.method_22683().method_4502()
        val name = PhoneData.lookName
        val hint = "[G] Interagieren"
        // Wanted takes precedence over duty for the badge, accent and colours.
        val badge = if (PhoneData.lookWanted > 0) "GESUCHT" else if (PhoneData.lookDuty) "IM DIENST" else null
        val badgePillW = if (badge != null) font.method_1727(badge) + 10 else 0
        val badgeGap = if (badge != null) 12 else 0
        val nameW = font.method_1727(name)
        val contentW = nameW + badgeGap + badgePillW
        // Width is the widest of name plus badge plus 28, hint plus 28, or 110 px.
        val w = maxOf(contentW + 28, maxOf(font.method_1727(hint) + 28, 110))
        val h = 32
        // Fixed 112 px above the bottom edge, horizontally centred.
        val x = sw / 2 - w / 2; val y = sh - 112
        roundRect(g, x, y, x + w, y + h, -435546586, 10)
        roundRect(g, x, y, x + w, y + 1, 574466556, 0)
        val accent = if (PhoneData.lookWanted > 0) -50384
                     else if (PhoneData.lookDuty) -13318311 else -12993032
        roundRect(g, x + 7, y + 9, x + 10, y + h - 9, accent, 1)
        g.method_51433(font, name, x + 16, y + 7, -1, false)
        if (badge != null) {
            val bx1 = x + w - 12
            val bx0 = bx1 - badgePillW
            val bg = if (PhoneData.lookWanted > 0) 1442790192 else 1429522265
            val fg = if (PhoneData.lookWanted > 0) -25709 else -6491976
            roundRect(g, bx0, y + 6, bx1, y + 17, bg, 5)
            g.method_51433(font, badge, bx0 + 5, y + 8, fg, false)
        }
        g.method_51433(font, hint, x + 16, y + 19, -6311740, false)
    }

    /** Anruf-Banner oben mittig: Klingeln bzw. laufendes/ausgehendes Gespräch. */
    private fun drawCallBanner(g: class_332, mc: class_310, font: class_327, sw: Int) {
        val st = PhoneData.callState
        // The ringing state draws a 30 px banner at y = 26 and returns. An empty caller name
        // appears as "Unbekannt" in this state only.
        if (st == "ring") {
            val who = PhoneData.callOther.ifEmpty { "Unbekannt" }
            val line = "✆ $who ruft an"
            val hint = "[F1] Handy raus zum Annehmen"
            val w = maxOf(font.method_1727(line), font.method_1727(hint)) + 30
            val x = sw / 2 - w / 2; val y = 26
            // pulsierender grüner Rand
            val pulse = ((sin(System.currentTimeMillis() / 240.0) * 40).toInt() + 176).coerceIn(0, 255)
            roundRect(g, x, y, x + w, y + 30, -435546586, 7)
            g.method_25294(x, y + 4, x + 3, y + 26, (pulse shl 24) or 0x34C759)
            g.method_25294(x + 9, y + 10, x + 16, y + 17, -13318311)
            g.method_51433(font, line, x + 24, y + 6, -1, false)
            g.method_51433(font, hint, x + 24, y + 17, -6311740, false)
            return
        }
        // Only "active" and "dial" reach this point; any other state draws nothing.
        if (st != "active" && st != "dial") return
        // Elapsed time since `callSince`, never negative. Only the active state shows it; dialling
        // shows the callee instead.
        val secs = ((System.currentTimeMillis() - PhoneData.callSince) / 1000).coerceAtLeast(0L)
        val timer = "%d:%02d".format(secs / 60, secs % 60)
        val line = if (st == "active") "${PhoneData.callOther}  ·  $timer" else "Rufe ${PhoneData.callOther} an…"
        val hint = if (st == "active") "[K] auflegen" else "[K] abbrechen"
        val w = maxOf(font.method_1727(line), font.method_1727(hint)) + 26
        val x = sw / 2 - w / 2; val y = 30
        roundRect(g, x, y, x + w, y + 26, -435546586, 6)
        // Active and dialling share the layout and differ only in the edge and dot colour.
        g.method_25294(x, y + 4, x + 3, y + 22, if (st == "active") -13318311 else -16087809)
        g.method_25294(x + 9, y + 8, x + 15, y + 14, if (st == "active") -13318311 else -16087809)
        g.method_51433(font, line, x + 22, y + 5, -1, false)
        g.method_51433(font, hint, x + 22, y + 15, -6311740, false)
    }

    /** Gefüllte Pixel-Scheibe. */
    private fun disc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        // One row per dy, with half-width floor(√(r² − dy²)). For r = 3 the rows are 1, 5, 7, 7,
        // 7, 5, 1 px wide.
        for (dy in -r..r) {
            val dx = sqrt((r * r - dy * dy).toDouble()).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c)
        }
    }

    // Horizontaler Kompassstreifen
    private fun drawCompassStrip(g: class_332, player: class_1657, cx: Int, cy: Int) {
        val font = class_310.method_1551().field_1772
        // Heading in 0..360 with 0 = north; the double modulo handles negative yaw. Example: yaw
        // −90 → 90, which lines up with the "O" mark.
        val heading = ((player.method_36454() + 180.0) % 360 + 360) % 360   // 0 = Norden
        val halfW = 66; val pxPerDeg = 1.4
        roundRect(g, cx - halfW, cy, cx + halfW, cy + 14, -871755232, 4)
        val card = listOf(0 to "N", 45 to "·", 90 to "O", 135 to "·", 180 to "S", 225 to "·", 270 to "W", 315 to "·")
        for ((deg, lab) in card) {
            // Differenz zur Blickrichtung, in -180..180
            var diff = deg - heading
            while (diff > 180) diff -= 360
            while (diff < -180) diff += 360
            if (abs(diff) > 46.0) continue
            val x = cx + (diff * pxPerDeg).toInt()
            // The lettered marks get a longer tick and a label, with N in its own colour; the dot
            // marks get a short tick only.
            val isCard = lab.length == 1 && lab != "·"
            g.method_25294(x, cy + (if (isCard) 2 else 4), x + 1, cy + (if (isCard) 12 else 8), -10785920)
            if (isCard) {
                val cc = if (lab == "N") -38037 else -1643275
                g.method_51433(font, lab, x - font.method_1727(lab) / 2, cy + 2, cc, false)
            }
        }
        // Fixed centre tick marking the current heading.
        g.method_25294(cx, cy - 2, cx + 1, cy + 3, -12993032)
    }

    /** 8x8 Pixel-Stern. */
    private fun star(g: class_332, x: Int, y: Int, c: Int) {
        g.method_25294(x + 3, y, x + 5, y + 8, c)
        g.method_25294(x, y + 3, x + 8, y + 5, c)
        g.method_25294(x + 1, y + 1, x + 7, y + 7, c)
        g.method_25294(x + 2, y + 6, x + 6, y + 8, c)
        g.method_25294(x, y + 6, x + 2, y + 8, c)
        g.method_25294(x + 6, y + 6, x + 8, y + 8, c)
    }

    /** Benachrichtigungs-Stapel rechts unter den HUD-Zeilen; fahren ein, verblassen und laufen ab. */
    private fun drawNotifications(g: class_332, mc: class_310, font: class_327,
                                   sw: Int, startY: Int) {
        // Airplane mode empties the notification list itself, not just the display.
        if (PhoneData.airplane) { PhoneData.notifications = emptyList(); return }
        val life = 5600L
        // Each notification lives 5600 ms. The shared list is replaced only when something has
        // expired.
        val active = PhoneData.notifications.filter { System.currentTimeMillis() - it.at < life }
        if (active.size != PhoneData.notifications.size) PhoneData.notifications = active
        val w = 168
        val xRight = sw - 8
        var y = startY + 6
        for (n in active) {
            val age = System.currentTimeMillis() - n.at
            // Slides in from w + 16 px to the right over 240 ms. In the last 600 ms it slides back
            // out while fading. Example: at age 5300 the progress is 0.5, giving a 92 px offset
            // and alpha 127.
            val inOff = if (age < 240) ((240 - age) / 240f * (w + 16)).toInt() else 0
            val outOff = if (age > life - 600) ((age - (life - 600)) / 600f * (w + 16)).toInt() else 0
            val slideX = inOff + outOff
            val alpha = if (age > life - 600) (255 * (1f - (age - (life - 600)) / 600f)).toInt()
                .coerceIn(0, 255) else 255
            val a = alpha shl 24
            val kindPair = notifStyle(n.kind)
            val accent = kindPair.first
            val icon = kindPair.second
            val lines = wrapText(font, n.body, w - 32)
            // 22 px plus 10 per wrapped body line, so 22 to 42 px; a blank body leaves just the
            // title row.
            val h = 22 + lines.size * 10
            val x = xRight - w + slideX
            // Schatten
            roundRect(g, x + 2, y + 3, x + w + 2, y + h + 3, minOf(alpha, 90) shl 24, 7)
            roundRect(g, x, y, x + w, y + h, a or 0xF1622, 7)
            // The accent's own alpha is discarded, and the fading alpha takes its place.
            g.method_25294(x, y + 5, x + 3, y + h - 5, (alpha shl 24) or (accent and 0xFFFFFF))
            roundRect(g, x + 9, y + 7, x + 23, y + 21, (alpha shl 24) or (accent and 0xFFFFFF), 3)
            g.method_51433(font, icon, x + 9 + (14 - font.method_1727(icon)) / 2, y + 10,
                a or 0xF1622, false)
            g.method_51433(font, trim(font, n.title, w - 34), x + 28, y + 6, a or 0xFFFFFF, false)
            var ty = y + 16
            for (l in lines) { g.method_51433(font, l, x + 28, ty, a or 0xC7D2E0, false); ty += 10 }
            // ablaufender Fortschrittsbalken am unteren Rand
            val frac = (1f - age.toFloat() / life).coerceIn(0f, 1f)
            g.method_25294(x + 4, y + h - 3, x + 4 + ((w - 8) * frac).toInt(), y + h - 2,
                (alpha shl 24) or (accent and 0xFFFFFF))
            // Cards stack downward with 6 px gaps.
            y += h + 6
        }
    }

    /** Word-Wrap auf maximal 2 Zeilen; passt es nicht, Ende der 2. Zeile '…' */
    private fun wrapText(font: class_327, s: String, maxW: Int): List<String> {
        // A blank body gives no lines, and text that fits returns unchanged as one line.
        if (s.isBlank()) return emptyList()
        if (font.method_1727(s) <= maxW) return listOf(s)
        val words = s.split(" ")
        val out = ArrayList<String>()
        var cur = ""
        // Greedy wrap: words are added while the line fits. When a word overflows, the current
        // line is stored and the word starts the next line. Once two lines are stored, the loop
        // stops and the rest is dropped.
        for (w in words) {
            val test = if (cur.isEmpty()) w else "$cur $w"
            if (font.method_1727(test) <= maxW) cur = test
            else {
                if (cur.isNotEmpty()) out.add(cur)
                cur = w
                if (out.size >= 2) break    // 2 Zeilen voll — Rest weglassen
            }
        }
        if (cur.isNotEmpty() && out.size < 2) out.add(cur)
        if (out.size >= 2 && font.method_1727(out[1]) > maxW) out[1] = trim(font, out[1], maxW - 6) + "…"
        return out.take(2)
    }

    // kürzt den Text, bis er in maxW passt
    private fun trim(font: class_327, s: String, maxW: Int): String {
        // Drops one trailing character at a time until the width fits, measuring after every drop;
        // it returns an empty string if nothing fits.
        var t = s
        while (t.isNotEmpty() && font.method_1727(t) > maxW) t = t.dropLast(1)
        return t
    }

    /** Farbe und Symbol je Benachrichtigungsart. */
    private fun notifStyle(kind: String): Pair<Int, String> = when (kind) {
        "success" -> -13318311 to "✓"
        "warn"    -> -24822 to "!"
        "error"   -> -50384 to "!"
        "money"   -> -13318311 to "\$"
        else      -> -12993032 to "i"
    }

    /** Kleine Pixel-Icons für die Vital-Balken. */
    private fun vitalIcon(g: class_332, id: String, x: Int, y: Int) {
        // Draws 8 × 8 pixel icons anchored at x, y; an unknown id draws nothing.
        when (id) {
            "heart" -> {
                val c = -2075297
                g.method_25294(x + 1, y + 1, x + 3, y + 3, c); g.method_25294(x + 5, y + 1, x + 7, y + 3, c)
                g.method_25294(x + 1, y + 2, x + 7, y + 4, c); g.method_25294(x + 2, y + 4, x + 6, y + 5, c)
                g.method_25294(x + 3, y + 5, x + 5, y + 6, c); g.method_25294(x + 4, y + 6, x + 4, y + 7, c)
            }
            "burger" -> {
                g.method_25294(x + 1, y + 1, x + 7, y + 3, -2054048)   // Brötchen oben
                g.method_25294(x + 1, y + 3, x + 7, y + 4, -10832550)  // Salat
                g.method_25294(x + 1, y + 4, x + 7, y + 5, -9748705)   // Patty
                g.method_25294(x + 1, y + 5, x + 7, y + 7, -2054048)   // Brötchen unten
            }
            "drop" -> {
                val c = -12929312
                g.method_25294(x + 3, y + 1, x + 5, y + 2, c); g.method_25294(x + 2, y + 2, x + 6, y + 4, c)
                g.method_25294(x + 1, y + 4, x + 7, y + 6, c); g.method_25294(x + 2, y + 6, x + 6, y + 7, c)
            }
        }
    }

    private fun money(v: Long?): String {
        if (v == null) return "—"
        // Groups thousands with `Locale.ROOT` commas, then swaps them for dots: 1234567 →
        // "1.234.567", −1000 → "−1.000".
        return "%,d".format(Locale.ROOT, v).replace(",", ".")  // Tausenderpunkte
    }

    /** Atemnot-Anzeige mit Ausdauerbalken (rot → grün). */
    private fun drawStamina(g: class_332, x0: Int, x1: Int, y: Int, font: class_327) {
        // Stamina fraction clamped to 0..1. The bar colour moves from the first colour at 0 to the
        // second at 1.
        val f = PhoneData.stamina.coerceIn(0f, 1f)
        roundRect(g, x0, y, x1, y + 17, -1274013918, 4)
        roundRect(g, x0, y, x0 + 3, y + 17, -12985974, 2)
        val ix = x0 + 8; val iy = y + 5
        val ic = -8395856
        g.method_25294(ix, iy, ix + 3, iy + 7, ic)
        g.method_25294(ix + 5, iy, ix + 8, iy + 7, ic)
        g.method_25294(ix + 3, iy + 1, ix + 5, iy + 3, ic)
        g.method_51433(font, "Außer Puste", x0 + 22, y + 2, -2234384, true)
        val bx0 = x0 + 22; val bw = x1 - 6 - bx0
        // At `f` = 0.5, each colour channel lands halfway between the two inputs.
        val col = lerpColor(-2075297, -12985974, f)
        bar(g, bx0, y + 11, bw, f, col)
    }

    /** Lineare Interpolation zweier RGB-Farben, Ergebnis voll deckend. */
    private fun lerpColor(a: Int, b: Int, t: Float): Int {
        // The unsigned shifts extract channels correctly from negative ARGB ints. Alpha is ignored
        // and the result is fully opaque. Example: channel values 0 and 200 at `t` = 0.5 give 100.
        val tt = t.coerceIn(0f, 1f)
        val ar = (a ushr 16) and 0xFF; val ag = (a ushr 8) and 0xFF; val ab = a and 0xFF
        val br = (b ushr 16) and 0xFF; val bg = (b ushr 8) and 0xFF; val bb = b and 0xFF
        val r = (ar + (br - ar) * tt).toInt(); val gr = (ag + (bg - ag) * tt).toInt(); val bl = (ab + (bb - ab) * tt).toInt()
        return (0xFF shl 24) or (r shl 16) or (gr shl 8) or bl
    }

    private fun bar(g: class_332, x: Int, y: Int, w: Int, frac: Float, color: Int) {
        // A 5 px translucent track with the fill on top. The fill is at least 2 px once above 0,
        // so 1% of a 73 px bar (0 px) still shows 2 px.
        val f = frac.coerceIn(0f, 1f)
        roundRect(g, x, y, x + w, y + 5, 0x66000000, 2)
        if (f > 0f) roundRect(g, x, y, x + (w * f).toInt().coerceAtLeast(2), y + 5, color, 2)
    }

    /** Rechteck mit abgeschrägten Ecken aus einzelnen Zeilen. */
    private fun fillChamfer(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, c0: Int) {
        // The chamfer is clamped to half the smaller side. The middle band covers the full width,
        // then `c` rows at top and bottom are each inset by `c` − i, forming 45° corners. For `c`
        // = 8 the outermost row is inset 8 px and the innermost 1 px.
        val c = c0.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        if (c <= 0) { g.method_25294(x0, y0, x1, y1, color); return }
        g.method_25294(x0, y0 + c, x1, y1 - c, color)
        for (i in 0 until c) {
            val ins = c - i
            g.method_25294(x0 + ins, y0 + i, x1 - ins, y0 + i + 1, color)
            g.method_25294(x0 + ins, y1 - i - 1, x1 - ins, y1 - i, color)
        }
    }

    /** Rahmen aus zwei äußeren Konturen und der Glasfläche. */
    private fun chamferFrame(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, glass: Int, chamfer: Int) {
        // Two halo layers 4 px and 2 px outside the glass, with chamfers larger by the same
        // amounts, so the three diagonal corner edges run parallel.
        fillChamfer(g, x0 - 4, y0 - 4, x1 + 4, y1 + 4, 372484604, chamfer + 4)
        fillChamfer(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, -868374020, chamfer + 2)
        fillChamfer(g, x0, y0, x1, y1, glass, chamfer)
    }

    /** Abgerundetes Rechteck aus Zeilen-Rechtecken. */
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, r: Int) {
        // The radius is clamped to half the smaller side, and radius 0 falls back to a plain
        // rectangle.
        val rr = r.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        if (rr <= 0) { g.method_25294(x0, y0, x1, y1, color); return }
        // A full-height centre band covers the middle, then each corner row i gets an inset from
        // the circle sampled at the row centre. For `rr` = 4 the insets are 2, 1, 0, 0.
        g.method_25294(x0 + rr, y0, x1 - rr, y1, color)
        for (i in 0 until rr) {
            val inner = rr.toDouble() * rr - (rr - i - 0.5) * (rr - i - 0.5)
            val dx = kotlin.math.round(rr - kotlin.math.sqrt(inner.coerceAtLeast(0.0))).toInt()
            g.method_25294(x0 + dx, y0 + i, x1 - dx, y0 + i + 1, color)
            g.method_25294(x0 + dx, y1 - i - 1, x1 - dx, y1 - i, color)
        }
    }

    /** Anzeigename ohne angehängtes " (#…)". */
    private fun funkDisplayName(raw: String): String = raw.substringBefore(" (#").trim()

    /** Andere Sprecher im Funk (ohne den eigenen Namen). */
    private fun otherTalkers(): List<String> = PhoneData.funkTalkers
        .map { funkDisplayName(it) }
        .filter { it.isNotEmpty() && it != PhoneData.rpName.trim() }

    /** Meldet neu hinzugekommene Sprecher als Funk-Ereignis. */
    private fun tickFunkTalkers() {
        // Turning the radio off clears the remembered set, so switching back on reports a current
        // talker as new.
        if (PhoneData.funkCh == "off") { lastTalkers = emptySet(); return }
        val now = otherTalkers().toSet()
        // Set difference against the previous frame. If several names appear at once, only the
        // first is announced, while all are remembered.
        val fresh = now - lastTalkers
        if (fresh.isNotEmpty()) {
            val name = fresh.first()
            PhoneData.funkEvtMsg = "$name funkt"
            PhoneData.funkEvtKind = "tx"
            PhoneData.funkEvtAt = System.currentTimeMillis()
        }
        lastTalkers = now
    }

    /** Funk-Übersicht rechts: Kanal und Sende-/Empfangsstatus. */
    private fun drawFunkOverview(g: class_332, font: class_327, sw: Int, sh: Int) {
        // Hidden with the radio off. The label prefers the viewed channel, maps "fraktion" to
        // "Fraktion" and otherwise shows the raw channel.
        if (PhoneData.funkCh == "off") return
        val viewCh = PhoneData.funkViewCh
        val ch = if (viewCh != "off" && viewCh.isNotEmpty()) viewCh
                 else if (PhoneData.funkCh == "fraktion") "Fraktion" else PhoneData.funkCh
        val header = if (ch == "Fraktion") "FUNK · FRAKTION" else "FUNKKANAL $ch"
        val cyan = -10497793; val green = -13318311
        val red = -2075297; val mut = -6641992
        // Counts every talker in `funkTalkers`, including the player's own name; the top banner
        // uses only the others.
        val onAir = PhoneData.funkTalkers.isNotEmpty()
        val state = if (onAir) "Sendung" else "Empfang"
        val contentW = maxOf(font.method_1727(header), font.method_1727("● $state") + 0)
        // Width fits the longer text plus 22 px, clamped to 92..150. The panel is centred
        // vertically but never above y = 24.
        val panelW = (contentW + 22).coerceIn(92, 150)
        val panelH = 30
        val x1 = sw - 6; val x0 = x1 - panelW
        val y0 = ((sh - panelH) / 2).coerceAtLeast(24)
        chamferFrame(g, x0, y0, x1, y0 + panelH, -804581352, 7)
        radioGlyph(g, x0 + 8, y0 + 6, cyan)
        g.method_51448().pushMatrix(); g.method_51448().scale(0.9f, 0.9f)
        g.method_51433(font, header, ((x0 + 18) / 0.9f).toInt(), ((y0 + 6) / 0.9f).toInt(),
            cyan, false)
        g.method_51448().popMatrix()
        // Sende-LED blinkt rot, Empfang grün
        val blink = ((Math.sin(System.currentTimeMillis() / 200.0) * 60 + 195)
            .toInt()).coerceIn(0, 255)
        // On air, the dot pulses red with alpha 135..255; on receive it is steady green.
        val dot = if (onAir) (blink shl 24) or (red and 0x00FFFFFF) else green
        g.method_25294(x0 + 9, y0 + 20, x0 + 13, y0 + 24, dot)
        g.method_51448().pushMatrix(); g.method_51448().scale(0.85f, 0.85f)
        g.method_51433(font, state, ((x0 + 17) / 0.85f).toInt(), ((y0 + 19) / 0.85f).toInt(),
            if (onAir) red else green, false)
        g.method_51448().popMatrix()
    }

    /** Banner oben mittig: wer gerade funkt bzw. ob man selbst sendet. */
    private fun drawFunkTxBanner(g: class_332, font: class_327, sw: Int) {
        if (PhoneData.funkCh == "off") return
        val others = otherTalkers()
        // Other talkers take precedence over the player's own transmission; with no one talking
        // and no `funkTx`, nothing is drawn.
        val onAir = others.isNotEmpty()
        val label: String
        val prominent: Boolean
        when {
            onAir -> {
                // Names only the first other talker and shows the rest as a count: three talkers
                // give "(+2)".
                val extra = if (others.size > 1) "  (+${others.size - 1})" else ""
                label = "${others.first()} funkt$extra"; prominent = true
            }
            PhoneData.funkTx -> { label = "Du sendest…"; prominent = false }
            else -> return
        }
        val red = -2075297
        val col = if (prominent) red else -13318311
        val mut = -6311740; val ink = -1379589
        val textW = font.method_1727(label)
        val w = textW + 52
        // bei aktivem Anruf unter das Anruf-Banner rücken
        val callUp = setOf("ring", "active", "dial").contains(PhoneData.callState)
        val x = sw / 2 - w / 2
        val y = if (callUp) 62 else 44; val h = 22
        roundRect(g, x, y, x + w, y + h, -435546586, 7)
        roundRect(g, x + 1, y + 1, x + w - 1, y + h - 1, -871689696, 6)
        val pulse = ((sin(System.currentTimeMillis() / 200.0) * 70 + 185).toInt()).coerceIn(0, 255)
        val led = (pulse shl 24) or (col and 0x00FFFFFF)
        disc(g, x + 15, y + h / 2, 4, led)
        radioWaves(g, x + 22, y + h / 2, col)
        val sc = if (prominent) 1.15f else 1.0f
        g.method_51448().pushMatrix(); g.method_51448().scale(sc, sc)
        // Vertical centring inside the scaled matrix: at 1.15× scale, (22 − 9.2) → 12 / 2 = 6, so
        // the text sits at y + 6 before dividing by the scale.
        g.method_51433(font, label, ((x + 34) / sc).toInt(),
            ((y + (h - 8 * sc).toInt() / 2) / sc).toInt(),
            if (prominent) ink else mut, true)
        g.method_51448().popMatrix()
    }

    /** Drei Funkwellen, die reihum aufleuchten. */
    private fun radioWaves(g: class_332, cx: Int, cy: Int, c: Int) {
        // One of the three bars is fully opaque at a time, advancing every 260 ms. The bars are 3,
        // 5 and 7 px tall at x offsets 2, 5 and 8.
        val phase = (System.currentTimeMillis() / 260) % 3
        for (k in 0..2) {
            val on = k.toLong() == phase
            val a = if (on) 0xFF else 0x55
            val col = (a shl 24) or (c and 0x00FFFFFF)
            val dx = 2 + k * 3
            g.method_25294(cx + dx, cy - (1 + k), cx + dx + 1, cy + (2 + k), col)
        }
    }

    /** Funk-Ereignis (Beitritt/Verlassen/Sendung) als Toast unten rechts. */
    private fun drawFunkEvent(g: class_332, font: class_327, sw: Int, sh: Int) {
        // Toast lives 4200 ms with 300 ms slides and is suppressed in airplane mode or when
        // notifications are off.
        if (PhoneData.airplane || !Prefs.notifications) return
        val at = PhoneData.funkEvtAt; val msg = PhoneData.funkEvtMsg
        if (at == 0L || msg.isEmpty()) return
        val life = 4200L
        val el = System.currentTimeMillis() - at
        if (el > life) return
        val kind = PhoneData.funkEvtKind
        // "leave" and "tx" get their own colour and symbol; every other kind uses the join style.
        val accent = when (kind) {
            "leave" -> -24822; "tx" -> -10497793; else -> -13318311
        }
        val icon = when (kind) { "leave" -> "↓"; "tx" -> "◉"; else -> "↑" }
        val w = 186
        val lines = wrapText(font, msg, w - 40)
        // 20 px plus 10 per wrapped line; a one-line message is centred vertically in the card.
        val h = 12 + lines.size * 10 + 8
        val slideIn = (el / 300f).coerceIn(0f, 1f)
        val slideOut = 1f - ((el - (life - 300)) / 300f).coerceIn(0f, 1f)
        val prog = minOf(slideIn, slideOut)
        val ease = 1f - (1f - prog) * (1f - prog)
        val x1 = sw - 8; val x0 = x1 - w
        // fährt von unterhalb des Bildschirms auf seine Ruheposition
        val restTop = sh - 58 - h
        val offScreen = sh
        // Moves up from the bottom screen edge to a resting top of `sh` − 58 − h, with the same
        // ease-out as the other slides.
        val yTop = (offScreen - (offScreen - restTop) * ease).toInt()
        roundRect(g, x0 + 2, yTop + 3, x1 + 2, yTop + h + 3, 0x66000000, 8)
        roundRect(g, x0, yTop, x1, yTop + h, -267710698, 8)
        roundRect(g, x0 + 1, yTop + 1, x1 - 1, yTop + h - 1, -300803544, 7)
        g.method_25294(x0, yTop + 6, x0 + 3, yTop + h - 6, accent)
        roundRect(g, x0 + 9, yTop + 7, x0 + 23, yTop + h - 7, accent, 3)
        g.method_51433(font, icon, x0 + 9 + (14 - font.method_1727(icon)) / 2, yTop + (h - 8) / 2,
            -16052458, false)
        var ty = yTop + (if (lines.size == 1) (h - 8) / 2 else 8)
        for (l in lines) { g.method_51433(font, l, x0 + 28, ty, -1380106, false); ty += 10 }
    }

    /** kleines Funkgerät-Symbol */
    private fun radioGlyph(g: class_332, x: Int, y: Int, c: Int) {
        // Body block, antenna and antenna tip drawn as three rectangles in one colour.
        g.method_25294(x + 3, y + 4, x + 7, y + 8, c)
        g.method_25294(x + 5, y, x + 6, y + 4, c)
        g.method_25294(x + 7, y + 1, x + 9, y + 2, c)
    }
}
