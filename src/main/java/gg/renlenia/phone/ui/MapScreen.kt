/*
 * Draws an interactive city map and turns mouse and key input into camera moves and context-menu
 * actions. Camera state (camX/camZ, scale, mapYaw, mapTilt) is shared by every path: the 2D view
 * maps world to screen with sx/sz, while the 3D view hands a MinimapPipState to the renderer and
 * places markers with projectMesh. render3d stores each frame's pixel height and blocks-tall, and
 * the hit tests, compass, self icon and projectMeshInverse read those values, so they follow the
 * last drawn 3D frame. A right-click resolves a favourite, then a POI, then a bare ground point,
 * and opens a menu whose rows edit MapFavorites or send JSON commands through PhoneNet.
 */
package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import gg.renlenia.phone.render.FullCityMap
import gg.renlenia.phone.render.MapSnapshot
import gg.renlenia.phone.render.Minimap3D
import gg.renlenia.phone.render.MinimapPipState
import gg.renlenia.phone.render.SelfMarker
import kotlin.math.abs
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_8030

/**
 * Full-screen city map with a flat 2D view and a tilted, rotatable 3D view: POIs, favourites,
 * faction members, turf/safe-zone overlays, the GPS waypoint and a right-click context menu.
 */
class MapScreen : class_437(class_2561.method_43470("Stadtkarte")) {
    private var camX = 0.0; private var camZ = 0.0 // world coords at screen center
    private var scale = 0.6                         // px per block
    /**
     * Becomes true once the camera has been placed on the player; while false, each frame checks
     * PhoneData again, so a map opened before the world position arrives still jumps to the
     * player.
     */
    private var centered = false
    /**
     * Starts from the saved preference; the top-bar toggle flips Prefs.minimap3d and copies it
     * here, so the choice persists.
     */
    private var mode3d = Prefs.minimap3d
    private var mapYaw = 0f                         // 3D view rotation
    private var mapTilt = 62f                        // 3D view tilt in degrees (90 = top-down)
    // Right-click context menu.
    private var menuOpen = false
    private var menuX = 0; private var menuY = 0
    /**
     * World coordinates the context menu acts on, fixed when it opens rather than read from the
     * cursor again.
     */
    private var menuWx = 0.0; private var menuWz = 0.0
    /**
     * Non-null only when the menu was opened on a favourite; it switches the favourite row from
     * adding to removing.
     */
    private var menuFav: MapFavorites.Fav? = null
    /**
     * Label sent with the waypoint; while it holds the default value, the menu header shows
     * coordinates instead.
     */
    private var menuName = "Wegpunkt"
    /**
     * Wall-clock millis of the last faction.locs request, used to throttle that request to one per
     * 1.5 s.
     */
    private var lastFacReq = 0L
    private var menuArmed = false // set when the menu opens; the next drag closes it
    // WASD panning (held keys, applied per-frame with the elapsed dt).
    private var keyW = false; private var keyA = false; private var keyS = false; private var keyD = false
    /**
     * Timestamp of the previous 3D frame; 0 means there was none yet, so the first frame applies
     * no pan.
     */
    private var lastPanNanos = 0L
    /**
     * Pixel height and blocks-tall of the last drawn 3D frame; hit tests, the compass and
     * projectMeshInverse read these outside render3d, so both hold 200 until a 3D frame runs.
     */
    private var lastBlocksTall = 200f
    private var lastHPx = 200f

    /**
     * One context-menu entry; action runs when its row is clicked.
     */
    private class MenuRow(val label: String, val color: Int, val action: () -> Unit)

    /**
     * Asks the server for full map data, marks the map as used, requests the city image, then
     * places the camera and widens the 3D mesh.
     */
    override fun method_25426() {
        PhoneNet.send("{\"t\":\"map.full\"}")
        PhoneNet.mapUsed()
        CityMapImage.request()
        val p = class_310.method_1551().field_1724
        if (p != null) { camX = p.method_23317(); camZ = p.method_23321(); centered = true /* your map opens on YOU */
            mapYaw = p.method_36454() } // the 3D map starts facing your looking direction
        else if (!centered && PhoneData.worldLoaded) { camX = PhoneData.worldX; camZ = PhoneData.worldZ; centered = true }
        // Default zoom: about 90 blocks of map height visible.
        scale = ((field_22790 - 23) / 90.0).coerceIn(0.03, 4.0)
        /**
         * For a 263 px tall screen, the zoom just set works out to (263 − 23) / 90 ≈ 2.67 px per
         * block. method_25432 puts the radius back to 64, and a rebuild is requested here so the
         * mesh follows the new radius.
         */
        Minimap3D.radius = 160 // larger radius while the map is open
        Minimap3D.requestRebuild()
    }

    /**
     * World to screen for the 2D view: the camera sits at the screen centre and each block spans
     * scale px. Example: width 400, camX 100, scale 0.6, wx 150 → 200 + 50·0.6 = 230. The tooltip,
     * right-click and zoom code invert this.
     */
    private fun sx(wx: Double) = field_22789 / 2 + (wx - camX) * scale
    private fun sz(wz: Double) = field_22790 / 2 + (wz - camZ) * scale

    /**
     * Draws one frame in layers: background, then the 3D or 2D map content, then the chrome bar,
     * and last either the context menu or, when it is closed, the turf tooltip.
     */
    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (!centered && PhoneData.worldLoaded) {
            camX = PhoneData.worldX; camZ = PhoneData.worldZ; centered = true // hopped early: open on YOU
        }
        g.method_25294(0, 0, field_22789, field_22790, -0xF4EDE0) // #0b1220
        if (mode3d) {
            render3d(g)
            // 3D mode draws the self icon at its projected position.
            drawSelfIcon3d(g)
            drawChrome(g, mouseX, mouseY)
            if (menuOpen) drawMenu(g, mouseX, mouseY) else drawTurfTooltip(g, mouseX, mouseY)
            return
        }

        CityMapImage.request()
        // City image first, then the streamed terrain image, else a plain grid.
        val hasCity = CityMapImage.blitWindow(g, 0, 23, field_22789, field_22790, camX, camZ, scale)
        // The || short-circuits, so the terrain image is rendered only when the city image did not
        // draw; hasTerrain is true if either image drew.
        val hasTerrain = hasCity || TerrainMap.render(g, 0, 23, field_22789, field_22790, camX, camZ, scale)
        if (!hasTerrain) drawGrid(g)
        drawMapOverlay(g)
        drawChrome(g, mouseX, mouseY)
        if (menuOpen) drawMenu(g, mouseX, mouseY) else drawTurfTooltip(g, mouseX, mouseY)
    }

    /** Tooltip for the turf zone under the cursor (2D or 3D). */
    private fun drawTurfTooltip(g: class_332, mouseX: Int, mouseY: Int) {
        // The top 23 px belong to the chrome bar, so no tooltip is shown there.
        if (mouseY < 23) return
        if (PhoneData.turfZones.isEmpty()) return
        // In 3D the cursor is inverse-projected at mesh height 0; in 2D the sx/sz mapping is
        // inverted directly.
        val world = if (mode3d) projectMeshInverse(mouseX, mouseY)
            else doubleArrayOf(camX + (mouseX - field_22789 / 2.0) / scale,
                camZ + (mouseY - field_22790 / 2.0) / scale)
        val zone = TurfOverlay.zoneAtWorld(world[0], world[1]) ?: return
        TurfOverlay.drawTooltip(g, field_22793, mouseX, mouseY, zone, field_22789)
    }

    /** 3D-mode self icon, mesh-projected at the player's world position. */
    private fun drawSelfIcon3d(g: class_332) {
        // Runs before the driving state and heading are read below.
        SelfMarker.update()
        val self = class_310.method_1551().field_1724
        // Without a player entity, the icon falls back to the view centre.
        val wx = self?.method_23317() ?: camX
        val wz = self?.method_23321() ?: camZ
        // The mesh base is chosen the same way render3d chooses it, so marker heights line up with
        // the rendered terrain.
        val base = if (FullCityMap.ready) FullCityMap.baseY else Math.floor(Minimap3D.baseY).toFloat()
        val gh = MapSnapshot.heightAt(wx.toInt(), wz.toInt())
        // Height in mesh units, one block above the ground column and relative to the mesh base;
        // heightAt returning Int.MIN_VALUE is treated as no data and placed at 0. Example: ground
        // 70, base 62 → 9.
        val selfMy = if (gh == Int.MIN_VALUE) 0f else gh + 1f - base
        val sp = projectMesh(wx, wz, selfMy, 23, lastHPx, lastBlocksTall)
        val scx = sp[0].toDouble(); val scy = sp[1].toDouble()
        // Skips drawing when the projected point is off screen, with a margin so that a partly
        // visible icon is still drawn.
        if (scx < -24 || scx > field_22789 + 24 || scy < 6 || scy > field_22790 + 24) return
        val scxI = scx.toInt(); val scyI = scy.toInt()
        // Clip rectangle below the chrome bar, passed to the car model.
        val scissor = class_8030(0, 23, field_22789, field_22790 - 23)
        // Beacon at the player's position.
        SelfMarker.drawBeacon(g, scxI, scyI, 96)

        if (SelfMarker.driving()) {
            val hRad = Math.toRadians(SelfMarker.carHeadingDeg().toDouble())
            // Projects a point 4 blocks ahead along the heading (direction −sin h, +cos h, so
            // heading 0 points to +Z) to get the car's on-screen direction under the current yaw
            // and tilt.
            val ahead = projectMesh(wx - Math.sin(hRad) * 4.0, wz + Math.cos(hRad) * 4.0,
                selfMy, 23, lastHPx, lastBlocksTall)
            var dx = (ahead[0] - sp[0]).toDouble(); var dy = (ahead[1] - sp[1]).toDouble()
            val len = Math.hypot(dx, dy)
            // Normalises to a unit vector; if both points land on the same pixel, it falls back to
            // pointing straight up.
            if (len > 0.001) { dx /= len; dy /= len } else { dx = 0.0; dy = -1.0 }
            // Real 3D model, rotated by heading relative to the map's yaw.
            if (!SelfMarker.submitCarModel(g, scxI, scyI, 46, SelfMarker.carHeadingDeg() - mapYaw, scissor)) // 2D fallback
                SelfMarker.drawCar(g, scx, scy, 11.0, 6.0, dx, dy, SelfMarker.bodyColor())
        } else {
            // True when the world check on the block above the player's position returns false; a
            // missing world or player, or any exception, gives false.
            val covered = runCatching { val w = class_310.method_1551().field_1687; w != null && self != null && !w.method_8311(self.method_24515().method_10084()) }.getOrDefault(false)
            // Real 3D avatar, rotated by facing relative to the map's yaw.
            if (!SelfMarker.drawCharacter(g, scxI, scyI, 30,
                    (self?.method_36454() ?: 0f) - mapYaw, covered))
            {
                // The ring colour switches with covered and is used by both fallbacks.
                val ring = if (covered) -0x655C52 else -0xF57B01
                // Fallback chain: the 3D character first, then the head marker, then a plain disc.
                if (!SelfMarker.drawHeadMarker(g, scxI, scyI, 16, 0.0, -1.0, ring)) disc(g, scxI, scyI, 4, ring)
            }
        }
    }

    /**
     * 2D layers in draw order: safe zones, turf, the flag marker, POIs, favourites, the nav pin,
     * faction members and finally the player, so the player icon ends up on top.
     */
    private fun drawMapOverlay(g: class_332) {
        TurfOverlay.request()
        val proj = TurfOverlay.Projection { wx, wz -> doubleArrayOf(sx(wx), sz(wz)) }
        SafeZoneOverlay.request()
        // The height argument of the projection is ignored in 2D; the boolean passes whether the
        // zoom is above 0.12 px per block.
        SafeZoneOverlay.draw(g, field_22793, { wx, wz, _ -> doubleArrayOf(sx(wx), sz(wz)) }, scale > 0.12, field_22789, field_22790)
        TurfOverlay.draw(g, field_22793, proj, scale > 0.12, field_22789, field_22790)
        TurfOverlay.drawFlagMarker(g, proj, 0, 23, field_22789, field_22790)
        // POI pins, with a name label when zoomed in.
        for (m in MapMarkers.nearestFiltered(PhoneData.worldMarkers, PhoneData.worldX, PhoneData.worldZ)) {
            val x = sx(m.x.toDouble()).toInt(); val y = sz(m.z.toDouble()).toInt()
            // Pins more than 20 px off screen are skipped.
            if (x < -20 || x > field_22789 + 20 || y < -20 || y > field_22790 + 20) continue
            MapMarkers.drawMarker(g, x, y, m.name, m.cat, 7)
            // Labels appear only above 0.35 px per block; the backing box is the text width at
            // 0.75 scale plus 6 px.
            if (scale > 0.35 && m.name.isNotEmpty()) {
                val w = (field_22793.method_1727(m.name) * 0.75f).toInt() + 6
                g.method_25294(x - w / 2, y + 9, x + w / 2, y + 19, -0x33F5E9DA)
                text(g, x, y + 11, m.name, -0x19130B, 0.75f, 1)
            }
        }
        // Favourites.
        for (f in MapFavorites.all()) {
            val fx = sx(f.x).toInt(); val fy = sz(f.z).toInt()
            if (fx < -12 || fx > field_22789 + 12 || fy < -12 || fy > field_22790 + 12) continue
            drawFavPin(g, fx, fy)
            if (scale > 0.35 && f.label.isNotEmpty()) {
                val w = (field_22793.method_1727(f.label) * 0.72f).toInt() + 6
                g.method_25294(fx - w / 2, fy + 9, fx + w / 2, fy + 19, -0x33D5E1FB)
                text(g, fx, fy + 11, f.label, -0x2E9A, 0.72f, 1) // warm gold label
            }
        }
        // GPS waypoint destination pin.
        if (PhoneData.navActive) {
            val wx = sx(PhoneData.navX).toInt(); val wy = sz(PhoneData.navZ).toInt()
            disc(g, wx, wy, 4, -0xC64208); disc(g, wx, wy, 2, -0x000001)
            g.method_25294(wx, wy - 9, wx + 1, wy + 10, -0xC64208)
        }
        // Faction members: head icon (or a coloured dot while it loads) with the name below;
        // positions are requested every 1.5 s.
        if (System.currentTimeMillis() - lastFacReq > 1500) { lastFacReq = System.currentTimeMillis(); PhoneNet.send("{\"t\":\"faction.locs\"}") }
        // The faction.locs request above is sent from this 2D draw path only, so positions refresh
        // only while the 2D view renders; this loop reads whatever PhoneData last holds.
        for (fm in PhoneData.factionLocs) {
            val mx = sx(fm.x).toInt(); val my = sz(fm.z).toInt()
            if (mx < -10 || mx > field_22789 + 10 || my < -10 || my > field_22790 + 10) continue
            // An unknown online state (null) is treated as online.
            val head = HeadCache.locFor(fm.uuid); val online = HeadCache.isOnline(fm.uuid) ?: true
            if (head != null) {
                HeadRing.square(g, mx - 6, my - 6, 12, online)
                HeadCache.drawHead(g, head, mx - 6, my - 6, 12)
            } else { HeadCache.request(fm.uuid); disc(g, mx, my, 5, HeadRing.colorFor(online)) }
            // Drops any suffix starting at " (", so "Name (Rang)" becomes "Name"; names without it
            // stay whole.
            val nm = fm.name.substringBefore(" (")
            val wtxt = (field_22793.method_1727(nm) * 0.8f).toInt()
            g.method_25294(mx - wtxt / 2 - 2, my + 8, mx + wtxt / 2 + 2, my + 18, -0x33F5E9DA)
            text(g, mx, my + 9, nm, -0x601C01, 0.8f, 1) // name under the head
        }
        // Self marker: car while driving, else head marker (or arrow as fallback).
        SelfMarker.update()
        // The 2D self position comes from PhoneData, not from the player entity that the 3D icon
        // uses.
        val px = sx(PhoneData.worldX); val py = sz(PhoneData.worldZ)
        if (SelfMarker.driving()) {
            val hRad = Math.toRadians(SelfMarker.carHeadingDeg().toDouble())
            // Direction (−sin, cos) of the heading, so 0° points along +Z, which is downward on
            // the 2D map.
            SelfMarker.drawCar(g, px, py, 10.0, 5.5, -Math.sin(hRad), Math.cos(hRad), SelfMarker.bodyColor())
        } else {
            val yr = Math.toRadians(PhoneData.worldYaw.toDouble())
            // If the head marker reports it could not draw, the yaw arrow is drawn instead.
            if (!SelfMarker.drawHeadMarker(g, px.toInt(), py.toInt(), 15, -Math.sin(yr), Math.cos(yr), -0xF57B01))
                MapMarkers.drawSelfArrow(g, px.toInt(), py.toInt(), PhoneData.worldYaw.toDouble(), 11)
        }
    }

    /** 3D map: applies WASD panning, submits the mesh picture-in-picture state and draws the
     *  projected markers on top. cam* is the view center. */
    private fun render3d(g: class_332) {
        // Panning runs first so that everything below uses this frame's camera.
        FullCityMap.ensureBuilt()
        // WASD panning (screen-relative): integrate over the frame dt.
        val now = System.nanoTime()
        if (lastPanNanos != 0L && (keyW || keyA || keyS || keyD)) {
            // Seconds since the last frame, clamped to 0.1 s so that a stall does not make the
            // view jump.
            val dt = ((now - lastPanNanos) / 1_000_000_000.0).coerceIn(0.0, 0.1)
            val sdx = (if (keyD) 1.0 else 0.0) - (if (keyA) 1.0 else 0.0)
            // A/D give −1/+1 horizontally and W/S give −1/+1 vertically, in screen terms.
            val sdy = (if (keyS) 1.0 else 0.0) - (if (keyW) 1.0 else 0.0)
            if (sdx != 0.0 || sdy != 0.0) {
                // Converts 520 screen px per second into blocks. Example: scale 2, dt 0.016 s →
                // 520·0.016/2 ≈ 4.2 blocks this frame.
                val spd = 520.0 * dt / scale // screen-relative speed
                val a = Math.toRadians(mapYaw.toDouble()); val cos = Math.cos(a); val sin = Math.sin(a)
                // Rotates the screen direction by mapYaw into world X/Z. At yaw 0, W (sdy −1)
                // raises camZ, and projectMesh draws +Z higher on the screen, so the view moves
                // up.
                camX -= (sdx * cos - sdy * sin) * spd
                camZ -= (sdx * sin + sdy * cos) * spd
            }
        }
        // Updated on every 3D frame, even with no key held, so a later key press measures from the
        // last frame and not from some older time.
        lastPanNanos = now
        val y0 = 23
        // Sea colour is filled behind the whole map area before the mesh is submitted.
        g.method_25294(0, y0, field_22789, field_22790, FullCityMap.SEA_ARGB)
        val scissor = class_8030(0, y0, field_22789, field_22790 - y0)
        val hPx = (field_22790 - y0).toFloat()
        // Zoom = blocks vertically covered (clamped).
        val blocksTall = (hPx / scale.toFloat()).coerceIn(24f, 560f)
        // Stored before the readiness check, so hit tests and the inverse projection use this
        // frame's zoom even when only the grid is drawn.
        lastBlocksTall = blocksTall; lastHPx = hPx

        val useFull = FullCityMap.ready
        // Only the local Minimap3D mesh is refocused on the view centre; the full city mesh is
        // used as it stands.
        if (!useFull) { Minimap3D.focusX = camX; Minimap3D.focusZ = camZ; Minimap3D.maybeRebuild() } // rebuild around the view center
        val originX: Int; val originZ: Int; val base: Float
        // Origin and base come from the full city mesh when it is ready, otherwise from the local
        // mesh; when neither is ready, the frame shows the grid and stops.
        if (useFull) { originX = FullCityMap.originX; originZ = FullCityMap.originZ; base = FullCityMap.baseY }
        else if (Minimap3D.ready) { originX = Minimap3D.originX; originZ = Minimap3D.originZ; base = Math.floor(Minimap3D.baseY).toFloat() }
        else { drawGrid(g); return }

        // Every value handed to the renderer is relative to the mesh origin and base height.
        val offX = (camX - originX).toFloat(); val offZ = (camZ - originZ).toFloat()
        val me = class_310.method_1551().field_1724
        val selfMx = ((me?.method_23317() ?: camX) - originX).toFloat()
        val selfMz = ((me?.method_23321() ?: camZ) - originZ).toFloat()
        // Player height in mesh units, one block below the raw difference; without a player it
        // becomes base − base − 1 = −1.
        val selfY0 = (me?.method_23318()?.toFloat() ?: base) - base - 1f
        val navMx = (PhoneData.navX - originX).toFloat(); val navMz = (PhoneData.navZ - originZ).toFloat()
        // The nav entry gets the height pair navY0 and navY0 + 45, and the self entry gets selfY0
        // and selfY0 + 12.
        val navY0 = PhoneData.navY.toFloat() - base - 3f
        val state = MinimapPipState(
            0, y0, field_22789, field_22790, mapYaw, mapTilt, blocksTall, offX, offZ, scissor,
            PhoneData.navActive, navMx, navMz, navY0, navY0 + 45f, -0xC64208,
            floatArrayOf(), useFull, true,
            me != null, selfMx, selfMz, selfY0, selfY0 + 12f,
            me?.method_36454() ?: 0f, floatArrayOf(), intArrayOf(),
        )
        // Hands the state to g.field_59826.method_70922; the markers are then placed with
        // projectMesh using the same yaw, tilt, zoom and camera.
        g.field_59826.method_70922(state)
        drawProjectedMarkers(g, base, y0, hPx, blocksTall)
    }
    /** World position (with mesh height [my]) → screen px for the rotated, tilted 3D view. */
    private fun projectMesh(worldX: Double, worldZ: Double, my: Float, y0: Int, hPx: Float, blocksTall: Float): FloatArray {
        // s is px per block. A point is moved into camera space and rotated by yaw, then the tilt
        // mixes height and depth: screen y = cy − s·(cos t·my + sin t·zr). Example: hPx 200,
        // blocksTall 100 → s 2; at tilt 90° and yaw 0, a point 10 blocks toward +Z at height 0
        // lands 20 px above centre.
        val s = hPx / blocksTall
        val cx = field_22789 / 2f; val cy = y0 + hPx / 2f
        val yawR = Math.toRadians(mapYaw.toDouble()); val tiltR = Math.toRadians(mapTilt.toDouble())
        val cyaw = Math.cos(yawR).toFloat(); val syaw = Math.sin(yawR).toFloat()
        val ctilt = Math.cos(tiltR).toFloat(); val stilt = Math.sin(tiltR).toFloat()
        val x1 = (worldX - camX).toFloat(); val z1 = (worldZ - camZ).toFloat()
        val xr = x1 * cyaw + z1 * syaw; val zr = -x1 * syaw + z1 * cyaw
        // Screen x is cx − s·xr, so at yaw 0 the view looks toward +Z with world +X on the left.
        return floatArrayOf(cx - s * xr, cy - s * (ctilt * my + stilt * zr))
    }

    /**
     * Inverse of [projectMesh] at height 0: screen px → world position.
     * xr = (cx−sx)/s, zr = (cy−sy)/(s·sinT);  x1 = xr·cosY − zr·sinY;
     * z1 = xr·sinY + zr·cosY;  world = (camX + x1, camZ + z1).
     */
    private fun projectMeshInverse(sx: Int, sy: Int): DoubleArray {
        // Uses the sizes stored by the last render3d, so the result matches the last drawn 3D
        // frame.
        val s = (lastHPx / lastBlocksTall).toDouble()
        val cx = field_22789 / 2.0; val cy = 23.0 + lastHPx / 2.0
        val yawR = Math.toRadians(mapYaw.toDouble()); val tiltR = Math.toRadians(mapTilt.toDouble())
        // sin(tilt) is floored at 0.05 to keep the division finite; with tilt held between 30° and
        // 90°, it is at least 0.5 anyway.
        val cyaw = Math.cos(yawR); val syaw = Math.sin(yawR); val stilt = Math.sin(tiltR).coerceAtLeast(0.05)
        val xr = (cx - sx) / s
        val zr = (cy - sy) / (s * stilt)
        // Undoes the yaw rotation of projectMesh by applying the transpose of its 2×2 rotation.
        val x1 = xr * cyaw - zr * syaw; val z1 = xr * syaw + zr * cyaw
        return doubleArrayOf(camX + x1, camZ + z1)
    }

    /** The POI (if any) whose projected marker sits under the cursor in 3D mode. */
    private fun poi3dAt(mx: Int, my: Int): PhoneData.WorldMarker? {
        // The base height is chosen as in render3d, so the hit boxes line up with the drawn pins.
        val base = if (FullCityMap.ready) FullCityMap.baseY else Math.floor(Minimap3D.baseY).toFloat()
        return MapMarkers.nearestFiltered(PhoneData.worldMarkers, PhoneData.worldX, PhoneData.worldZ).firstOrNull { m ->
            val gh = MapSnapshot.heightAt(m.x, m.z); val my2 = if (gh == Int.MIN_VALUE) 0f else gh + 1f - base
            val p = projectMesh(m.x.toDouble(), m.z.toDouble(), my2, 23, lastHPx, lastBlocksTall)
            // Uses a ±9 px box around the projected pin; the first POI in nearestFiltered order
            // that matches wins.
            abs(p[0] - mx) <= 9f && abs(p[1] - my) <= 9f
        }
    }

    /** Favourite under the cursor in 3D mode. */
    private fun fav3dAt(mx: Int, my: Int): MapFavorites.Fav? {
        val base = if (FullCityMap.ready) FullCityMap.baseY else Math.floor(Minimap3D.baseY).toFloat()
        return MapFavorites.all().firstOrNull { f ->
            val gh = MapSnapshot.heightAt(f.x.toInt(), f.z.toInt()); val my2 = if (gh == Int.MIN_VALUE) 0f else gh + 1f - base
            val p = projectMesh(f.x, f.z, my2, 23, lastHPx, lastBlocksTall)
            // Uses a ±8 px box, one pixel tighter than the POI test.
            abs(p[0] - mx) <= 8f && abs(p[1] - my) <= 8f
        }
    }

    /** In 3D mode, draw overlays, POI pins, favourites and the nav pin at their ground-projected mesh positions. */
    private fun drawProjectedMarkers(g: class_332, base: Float, y0: Int, hPx: Float, blocksTall: Float) {
        // Follows the same layer order as the 2D overlay, without faction members and the self
        // marker (drawSelfIcon3d draws that), but each point is lifted to terrain height through
        // heightAt before projectMesh.
        TurfOverlay.request()
        // Terrain height is sampled for every projected turf point; an unknown height
        // (Int.MIN_VALUE) lies at mesh height 0.
        val proj3d = TurfOverlay.Projection { wx, wz ->
            val gh = MapSnapshot.heightAt(wx.toInt(), wz.toInt()); val my = if (gh == Int.MIN_VALUE) 0f else gh + 1f - base
            val p = projectMesh(wx, wz, my, y0, hPx, blocksTall); doubleArrayOf(p[0].toDouble(), p[1].toDouble())
        }
        SafeZoneOverlay.request()
        // Safe zones supply their own world height wy, which becomes mesh units by subtracting
        // base; the detail flag is always true in 3D.
        SafeZoneOverlay.draw(g, field_22793, { wx, wz, wy -> val p = projectMesh(wx, wz, (wy - base).toFloat(), y0, hPx, blocksTall); doubleArrayOf(p[0].toDouble(), p[1].toDouble()) }, true, field_22789, field_22790)
        TurfOverlay.draw(g, field_22793, proj3d, true, field_22789, field_22790)
        TurfOverlay.drawFlagMarker(g, proj3d, 0, y0, field_22789, field_22790)
        for (m in MapMarkers.nearestFiltered(PhoneData.worldMarkers, PhoneData.worldX, PhoneData.worldZ)) {
            val gh = MapSnapshot.heightAt(m.x, m.z); val my = if (gh == Int.MIN_VALUE) 0f else gh + 1f - base
            val p = projectMesh(m.x.toDouble(), m.z.toDouble(), my, y0, hPx, blocksTall)
            val sx = p[0].toInt(); val sy = p[1].toInt()
            // The vertical cull starts at y0 − 20, so pins just under the chrome bar are still
            // drawn.
            if (sx < -20 || sx > field_22789 + 20 || sy < y0 - 20 || sy > field_22790 + 20) continue
            MapMarkers.drawMarker(g, sx, sy, m.name, m.cat, 7)
            // Uses the same scale threshold as the 2D labels.
            if (scale > 0.35 && m.name.isNotEmpty()) {
                val w = (field_22793.method_1727(m.name) * 0.75f).toInt() + 6
                g.method_25294(sx - w / 2, sy + 9, sx + w / 2, sy + 19, -0x33F5E9DA)
                text(g, sx, sy + 11, m.name, -0x19130B, 0.75f, 1)
            }
        }
        for (f in MapFavorites.all()) {
            val gh = MapSnapshot.heightAt(f.x.toInt(), f.z.toInt()); val my = if (gh == Int.MIN_VALUE) 0f else gh + 1f - base
            val p = projectMesh(f.x, f.z, my, y0, hPx, blocksTall)
            val fx = p[0].toInt(); val fy = p[1].toInt()
            if (fx < -12 || fx > field_22789 + 12 || fy < y0 - 12 || fy > field_22790 + 12) continue
            drawFavPin(g, fx, fy)
            if (scale > 0.35 && f.label.isNotEmpty()) {
                val w = (field_22793.method_1727(f.label) * 0.72f).toInt() + 6
                g.method_25294(fx - w / 2, fy + 9, fx + w / 2, fy + 19, -0x33D5E1FB)
                text(g, fx, fy + 11, f.label, -0x2E9A, 0.72f, 1)
            }
        }
        // GPS waypoint destination pin.
        if (PhoneData.navActive) {
            val gh = MapSnapshot.heightAt(PhoneData.navX.toInt(), PhoneData.navZ.toInt())
            val my = if (gh == Int.MIN_VALUE) 0f else gh + 1f - base
            val p = projectMesh(PhoneData.navX, PhoneData.navZ, my, y0, hPx, blocksTall)
            val wx = p[0].toInt(); val wy = p[1].toInt()
            // The pin is drawn only when it lies within 16–20 px of the visible area.
            if (wx > -16 && wx < field_22789 + 16 && wy > y0 - 20 && wy < field_22790 + 16) {
                // Three stacked discs of radius 5, 4 and 2, then a 1 px stem rising 11 px above
                // the point, and a "Ziel" label below.
                disc(g, wx, wy, 5, -0xF5E9DA); disc(g, wx, wy, 4, -0xC64208); disc(g, wx, wy, 2, -0x000001)
                g.method_25294(wx, wy - 11, wx + 1, wy + 1, -0xC64208)
                val lbl = "Ziel"; val w = (field_22793.method_1727(lbl) * 0.72f).toInt() + 6
                g.method_25294(wx - w / 2, wy + 8, wx + w / 2, wy + 18, -0x33F9E9DA)
                text(g, wx, wy + 10, lbl, -0x601C01, 0.72f, 1)
            }
        }
    }

    /** Favourite pin: gold star. */
    private fun drawFavPin(g: class_332, cx: Int, cy: Int) {
        // Draws an outer disc, then a star of radius 5, then a 1 px centre dot.
        disc(g, cx, cy, 5, -0xC5D5FA)
        starFill(g, cx, cy, 5.0, -0x2E9A) // gold star
        disc(g, cx, cy, 1, -0x85A4F0)
    }

    /** Filled 5-point star. */
    private fun starFill(g: class_332, cx: Int, cy: Int, r: Double, c: Int) {
        // Ten vertices alternate between the outer radius r and the inner radius 0.45·r, 36°
        // apart, starting at π/2 so that vertex 0 sits straight above the centre at y − r.
        val pts = Array(10) { i ->
            val a = Math.PI / 2 + i * Math.PI / 5
            val rr = if (i % 2 == 0) r else r * 0.45
            doubleArrayOf(cx - Math.cos(a) * rr, cy - Math.sin(a) * rr)
        }
        val minY = pts.minOf { it[1] }.toInt(); val maxY = pts.maxOf { it[1] }.toInt()
        // Scanline fill: for each pixel row, it collects where the outline edges cross the row,
        // sorts those points, and fills between pairs of crossings.
        for (y in minY..maxY) {
            val xs = ArrayList<Double>()
            for (i in pts.indices) {
                val a = pts[i]; val b = pts[(i + 1) % pts.size]
                val yy = y.toDouble()
                // An edge counts when the row lies within its y-range; horizontal edges are
                // skipped, which also avoids dividing by zero.
                if (!(yy < a[1] && yy < b[1]) && !(yy > a[1] && yy > b[1]) && a[1] != b[1])
                    xs.add(a[0] + (b[0] - a[0]) * (yy - a[1]) / (b[1] - a[1]))
            }
            xs.sort()
            var i = 0
            // Fills the pairs (0,1), (2,3) and so on; a leftover odd crossing is ignored.
            while (i + 1 < xs.size) { g.method_25294(xs[i].toInt(), y, xs[i + 1].toInt() + 1, y + 1, c); i += 2 }
        }
    }

    /** Context-menu rows, rebuilt on every draw and click. */
    private fun menuRows(): List<MenuRow> {
        // The local copy allows the null check below, and the removal row keeps this favourite
        // even if menuFav changes later.
        val fav = menuFav
        val rows = ArrayList<MenuRow>()
        rows.add(MenuRow("Wegpunkt setzen", -0xC64208) {
            MapFavorites.setWaypoint(menuWx, menuWz, menuName)
            // Backslashes are escaped before quotes so the label stays a valid JSON string; the
            // reverse order would double the backslashes added for the quotes.
            val lbl = menuName.replace("\\", "\\\\").replace("\"", "\\\"")
            // Coordinates are inserted as raw Double text.
            PhoneNet.send("{\"t\":\"map.nav\",\"x\":$menuWx,\"z\":$menuWz,\"label\":\"$lbl\"}")
        })
        // The teleport row appears only when PhoneData marks the user as staff.
        if (PhoneData.staff) {
            rows.add(MenuRow("Hierhin teleportieren", -0x801F60) {
                PhoneNet.send("{\"t\":\"map.tp\",\"x\":$menuWx,\"z\":$menuWz}")
            })
        }
        // Adds exactly one of remove or add, depending on whether the menu targets a favourite;
        // new favourites get the label "Favorit".
        rows.add(if (fav != null) MenuRow("Favorit entfernen", -0x9495) { MapFavorites.remove(fav) }
        else MenuRow("Als Favorit markieren", -0x2E9A) { MapFavorites.add(menuWx, menuWz, "Favorit") })
        // Shown only while a waypoint is active; it clears the waypoint locally and tells the
        // server.
        if (PhoneData.navActive) rows.add(MenuRow("Aktuellen Wegpunkt entfernen", -0x7576) {
            MapFavorites.clearWaypoint(); PhoneNet.send("{\"t\":\"map.nav.stop\"}")
        })
        return rows
    }

    private fun drawMenu(g: class_332, mx: Int, my: Int) {
        // Layout: 128 px wide, 18 px rows, 6 px padding. handleMenuClick repeats these numbers, so
        // both must change together.
        val rows = menuRows()
        val w = 128; val rowH = 18; val h = rowH * rows.size + 6
        // Clamps the menu so it stays inside the screen and below the chrome bar. Example: width
        // 400 and a click at x 350 → x0 = 400 − 128 − 4 = 268.
        val x0 = menuX.coerceIn(4, field_22789 - w - 4); val y0 = menuY.coerceIn(24, field_22790 - h - 4)
        roundRect(g, x0 - 1, y0 - 1, x0 + w + 1, y0 + h + 1, -0xC64208, 5)
        roundRect(g, x0, y0, x0 + w, y0 + h, -0xDF4E9DA, 5)
        // A named target shows its name; the default name shows rounded coordinates instead.
        val head = if (menuName.isNotBlank() && menuName != "Wegpunkt") menuName else "X ${menuWx.toInt()}  Z ${menuWz.toInt()}"
        text(g, x0 + 8, y0 + 3, head, -0x402B1A, 0.66f, 0)
        var ry = y0 + 4
        for (r in rows) { drawMenuRow(g, x0, ry, w, rowH, r.label, r.color, mx, my); ry += rowH }
    }

    private fun drawMenuRow(g: class_332, x0: Int, y: Int, w: Int, h: Int, label: String, c: Int, mx: Int, my: Int) {
        // The hover test includes both edges, the same as the hit test in handleMenuClick.
        val hov = mx in x0..(x0 + w) && my in y..(y + h)
        if (hov) g.method_25294(x0 + 2, y, x0 + w - 2, y + h, 0x22FFFFFF)
        text(g, x0 + 10, y + 5, label, c, 0.85f, 0)
    }

    private fun drawGrid(g: class_332) {
        // Grid lines are spaced 64 blocks apart, but never closer than 24 px.
        val step = (64 * scale).toInt().coerceAtLeast(24)
        // The offset of the first line keeps lines fixed to world positions as the camera moves; a
        // negative result from % just starts the loop off screen. Example: width 400, camX 100,
        // scale 1 → (200 − 100) % 64 = 36.
        val ox = ((field_22789 / 2 - camX * scale) % step).toInt()
        val oz = ((field_22790 / 2 - camZ * scale) % step).toInt()
        var x = ox; while (x < field_22789) { g.method_25294(x, 0, x + 1, field_22790, -0xEDDFC6); x += step }
        var y = oz; while (y < field_22790) { g.method_25294(0, y, field_22789, y + 1, -0xEDDFC6); y += step }
    }

    /** Recenter-button rect (cx,cy,r) — one layout shared by draw + hit-test. */
    private fun locateBtnRect(): IntArray {
        // A circle centred 25 px in from the right edge at y 66, radius 15.
        return intArrayOf(field_22789 - 25, 66, 15)
    }

    /**
     * Draws the top bar with the title, help text, mode toggle and centre button, then the locate
     * button, the coordinate box, the POI legend and, in 3D, the compass. method_25402 repeats
     * these button rectangles for its hit tests.
     */
    private fun drawChrome(g: class_332, mx: Int, my: Int) {
        g.method_25294(0, 0, field_22789, 22, -0x19F5EDE0) // #0a1220
        g.method_25294(0, 22, field_22789, 23, -0xC64208)
        text(g, 10, 7, "Stadtkarte", -0x802C01, 0.95f, 0)
        val hint = if (mode3d) "WASD/Ziehen = bewegen · Leertaste = zu mir · Rechtsklick = Menü · Rechts-Ziehen = drehen · Mausrad = zoomen · M/Esc = schließen"
        else "Rechtsklick = Menü (Wegpunkt/Teleport) · Ziehen = verschieben · Scrollen = zoomen · M/Esc = schließen"
        text(g, field_22789 / 2, 7, hint, -0x705F4B, 0.72f, 1)
        val bw = 84; val bx0 = field_22789 - bw - 8
        // The centre button's hover box equals its click box in method_25402: x from bx0 to bx0 +
        // 84, y from 4 to 18.
        val hov = mx in bx0..(bx0 + bw) && my in 4..18
        roundRect(g, bx0, 4, bx0 + bw, 18, if (hov) -0xF57B01 else -0xDDC5A6, 5)
        text(g, bx0 + bw / 2, 7, "Auf mich zentrieren", -0x1, 0.7f, 1)
        // 2D/3D toggle, left of the center button.
        val tbw = 58; val tbx = bx0 - tbw - 6
        val thov = mx in tbx..(tbx + tbw) && my in 4..18
        roundRect(g, tbx, 4, tbx + tbw, 18, if (thov) -0xF57B01 else -0xD1BB98, 5)
        // The toggle is labelled with the mode it switches to.
        text(g, tbx + tbw / 2, 7, if (mode3d) "2D-Karte" else "3D-Karte", -0x1, 0.7f, 1)

        val lb = locateBtnRect(); val lcx = lb[0]; val lcy = lb[1]; val lr = lb[2]
        // Circle hit test: the squared distance to the centre is compared with the radius squared.
        val lhov = (mx - lcx) * (mx - lcx) + (my - lcy) * (my - lcy) <= lr * lr
        disc(g, lcx, lcy, lr + 1, -0xC64208)
        disc(g, lcx, lcy, lr, if (lhov) -0xF57B01 else -0x19EDDBC8)
        // Crosshair-in-circle icon.
        val ring = -0x150B01
        // A ring of 1 px dots every 6° (60 dots) at radius lr − 4 = 11.
        run { var a = 0; while (a < 360) { val rr = lr - 4
            g.method_25294((lcx + Math.cos(Math.toRadians(a.toDouble())) * rr).toInt(), (lcy + Math.sin(Math.toRadians(a.toDouble())) * rr).toInt(), (lcx + Math.cos(Math.toRadians(a.toDouble())) * rr).toInt() + 1, (lcy + Math.sin(Math.toRadians(a.toDouble())) * rr).toInt() + 1, ring); a += 6 } }
        // Four short ticks at the top, bottom, left and right edges of the circle.
        g.method_25294(lcx - 1, lcy - lr + 1, lcx + 1, lcy - lr + 4, ring); g.method_25294(lcx - 1, lcy + lr - 4, lcx + 1, lcy + lr - 1, ring)
        g.method_25294(lcx - lr + 1, lcy - 1, lcx - lr + 4, lcy + 1, ring); g.method_25294(lcx + lr - 4, lcy - 1, lcx + lr - 1, lcy + 1, ring)
        disc(g, lcx, lcy, 2, -0xC64208)

        roundRect(g, 8, field_22790 - 18, 118, field_22790 - 4, -0x33F5E9DA, 4)
        // Shows the player's PhoneData position, not the camera position.
        text(g, 14, field_22790 - 15, "X ${PhoneData.worldX}   Z ${PhoneData.worldZ}", -0x19130B, 0.75f, 0)

        // POI category legend, bottom-right.
        val cats = listOf("Polizei" to poiColor("polizei"), "Job" to poiColor("job"),
            "Shop" to poiColor("shop"), "Bank" to poiColor("bank"), "Sonstiges" to poiColor(""))
        // The legend stacks upward from above the coordinate box: 5 rows × 11 px put the first row
        // at height − 73.
        var ly = field_22790 - 18 - cats.size * 11
        roundRect(g, field_22789 - 96, ly - 4, field_22789 - 8, field_22790 - 22, -0x33F5E9DA, 4)
        for ((name, c) in cats) {
            g.method_25294(field_22789 - 90, ly + 2, field_22789 - 84, ly + 8, c)
            text(g, field_22789 - 80, ly + 2, name, -0x2A2116, 0.72f, 0); ly += 11
        }

        // 3D-mode compass: the needle points to projected north.
        if (mode3d) {
            // The compass sits below the locate button, at the same x.
            val ccx = field_22789 - 25; val ccy = 112; val cr = 13
            disc(g, ccx, ccy, cr + 1, -0xC64208); disc(g, ccx, ccy, cr, -0x19EDDBC8)
            val p0 = projectMesh(camX, camZ, 0f, 23, lastHPx, lastBlocksTall) // view center
            // North is −Z, so projecting the view centre and a point 30 blocks north gives north's
            // screen direction under the current yaw and tilt; at yaw 0 the needle points down.
            val pn = projectMesh(camX, camZ - 30.0, 0f, 23, lastHPx, lastBlocksTall) // 30 blocks north
            var dx = (pn[0] - p0[0]).toDouble(); var dy = (pn[1] - p0[1]).toDouble()
            val len = Math.hypot(dx, dy); if (len > 0.001) { dx /= len; dy /= len } else { dx = 0.0; dy = -1.0 }
            // Needle dots run from 2 to cr − 4 px along that direction, with a tail dot on the
            // opposite side and the N just past the tip.
            for (t in 2..(cr - 4)) disc(g, (ccx + dx * t).toInt(), (ccy + dy * t).toInt(), 1, -0x1FAAA1)
            disc(g, (ccx - dx * (cr - 5)).toInt(), (ccy - dy * (cr - 5)).toInt(), 1, -0x402B1A)
            text(g, (ccx + dx * (cr - 3)).toInt(), (ccy + dy * (cr - 3) - 3).toInt(), "N", -0x1, 0.55f, 1)
        }
    }

    // Left-click hits the top-bar and locate buttons; right-click opens the context menu.
    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        val mx = event.comp_4798().toInt(); val my = event.comp_4799().toInt(); val btn = event.method_74245()
        // While the menu is open, every click is consumed: a left click runs the row under the
        // cursor, and any other button just closes the menu.
        if (menuOpen) {
            if (btn == 0) { handleMenuClick(mx, my); return true }
            menuOpen = false; menuFav = null; return true
        }
        val bw = 84; val bx0 = field_22789 - bw - 8
        // Left-click: 2D<->3D toggle, center-on-me and the locate button.
        if (btn == 0) {
            val tbw = 58; val tbx = bx0 - tbw - 6
            // The toggle flips the saved preference and the current mode together.
            if (mx in tbx..(tbx + tbw) && my in 4..18) { Prefs.minimap3d = !Prefs.minimap3d; mode3d = Prefs.minimap3d; return true }
            val lb = locateBtnRect()
            val onLocate = ((mx - lb[0]) * (mx - lb[0]) + (my - lb[1]) * (my - lb[1])) <= lb[2] * lb[2]
            // The locate circle and the top-bar centre button both recenter on the PhoneData
            // position.
            if (onLocate || mx in bx0..(bx0 + bw) && my in 4..18) {
                camX = PhoneData.worldX; camZ = PhoneData.worldZ; centered = true
                return true
            }
            return true // other left-clicks are no-ops
        }
        // RIGHT-click opens the context menu at the cursor.
        if (btn == 1) {
            // Right-clicks on the top bar fall through to the default handling.
            if (my <= 23) return super.method_25402(event, doubleClick)
            if (mode3d) {
                // Favourites are checked before POIs, so a favourite sitting on a POI opens its
                // removal menu.
                val fav = fav3dAt(mx, my)
                if (fav != null) { openMenu(mx, my, fav.x, fav.z, fav, fav.label); return true }
                poi3dAt(mx, my)?.let { openMenu(mx, my, it.x.toDouble(), it.z.toDouble(), null, it.name.ifBlank { "Wegpunkt" }); return true }
                // On empty ground, the cursor is inverse-projected at height 0.
                val w = projectMeshInverse(mx, my); openMenu(mx, my, w[0], w[1], null, "Wegpunkt"); return true
            }
            favoriteAt(mx, my)?.let { openMenu(mx, my, it.x, it.z, it, it.label); return true }
            poiAt(mx, my)?.let { openMenu(mx, my, it.x.toDouble(), it.z.toDouble(), null, it.name.ifBlank { "Wegpunkt" }); return true }
            // Uses the same inverse of sx/sz as the tooltip.
            val wx = camX + (mx - field_22789 / 2) / scale; val wz = camZ + (my - field_22790 / 2) / scale
            openMenu(mx, my, wx, wz, null, "Wegpunkt"); return true
        }
        // Middle and other buttons fall through.
        return super.method_25402(event, doubleClick)
    }

    /**
     * A ±8 px box around the 2D pin; the first match in nearestFiltered order wins.
     */
    private fun poiAt(mx: Int, my: Int): PhoneData.WorldMarker? =
        MapMarkers.nearestFiltered(PhoneData.worldMarkers, PhoneData.worldX, PhoneData.worldZ).firstOrNull { m ->
            val px = sx(m.x.toDouble()); val py = sz(m.z.toDouble())
            abs(px - mx) <= 8.0 && abs(py - my) <= 8.0
        }

    // Dragging pans the map; in 3D mode right-drag rotates and tilts instead.

    override fun method_25403(event: class_11909, dragX: Double, dragY: Double): Boolean {
        // The first drag after opening the menu closes it, and menuArmed is cleared on every drag.
        if (menuOpen && menuArmed) { menuOpen = false; menuFav = null }
        menuArmed = false
        if (mode3d) {
            // Right-drag = 3D camera: yaw + tilt. Left-drag = pan (same as 2D) — screen drag
            // mapped through the yaw so the map slides under the cursor.
            if (event.method_74245() == 1) {
                // A horizontal drag turns the view 0.5° per px, wrapped into [0, 360); the second
                // % fixes negative values. Example: yaw 2, drag −10 → −3 → 357.
                mapYaw = ((mapYaw + dragX.toFloat() * 0.5f) % 360f + 360f) % 360f
                // A vertical drag changes the tilt by 0.3° per px, held between 30° and 90°.
                mapTilt = (mapTilt - dragY.toFloat() * 0.3f).coerceIn(30f, 90f) // 90 = top-down
                return true
            }
            val a = Math.toRadians(mapYaw.toDouble()); val cos = Math.cos(a); val sin = Math.sin(a)
            // The drag in px is converted to blocks and rotated by yaw. At yaw 0, a rightward drag
            // raises camX, which projectMesh draws further right, so the map follows the cursor.
            val dxW = dragX / scale; val dzW = dragY / scale
            camX += dxW * cos - dzW * sin
            camZ += dxW * sin + dzW * cos
            return true
        }
        // In 2D the content moves with the cursor, so the camera moves opposite to the drag.
        camX -= dragX / scale; camZ -= dragY / scale; return true
    }

    private fun openMenu(sx: Int, sy: Int, wx: Double, wz: Double, fav: MapFavorites.Fav?, name: String) {
        // Records the screen anchor, world target, optional favourite and name; menuArmed lets the
        // next drag close the menu.
        menuOpen = true; menuArmed = true; menuX = sx; menuY = sy; menuWx = wx; menuWz = wz; menuFav = fav; menuName = name
    }

    private fun favoriteAt(mx: Int, my: Int): MapFavorites.Fav? =
        MapFavorites.all().firstOrNull { f ->
            val fx = sx(f.x); val fy = sz(f.z)
            abs(fx - mx) <= 7.0 && abs(fy - my) <= 7.0
        }

    private fun handleMenuClick(mx: Int, my: Int) {
        val rows = menuRows()
        val w = 128; val rowH = 18; val h = rowH * rows.size + 6
        val x0 = menuX.coerceIn(4, field_22789 - w - 4); val y0 = menuY.coerceIn(24, field_22790 - h - 4)
        var ry = y0 + 4
        // Uses the same layout as drawMenu. Row boxes include both edges, so on a shared border
        // the upper row wins through the break. The menu closes whether or not a row was hit.
        for (r in rows) { if (mx in x0..(x0 + w) && my in ry..(ry + rowH)) { r.action(); break }; ry += rowH }
        menuOpen = false; menuFav = null
    }

    override fun method_25401(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // 3D mode: zoom around the view center.
        if (mode3d) {
            // This lower bound keeps blocksTall in render3d at 560 or below.
            val minScale = (field_22790 - 23.0) / 560.0 // never show more than 560 blocks vertically
            // 3D zoom keeps the view centre fixed, stepping 12% in and 11% out.
            scale = (scale * (if (scrollY > 0) 1.12 else 0.89)).coerceIn(minScale, 4.0)
            return true
        }
        val old = scale
        // 2D zoom steps 15% in and 13% out, between 0.08 and 4 px per block.
        scale = (scale * (if (scrollY > 0) 1.15 else 0.87)).coerceIn(0.08, 4.0)
        // zoom toward cursor
        val wx = camX + (mouseX - field_22789 / 2) / old; val wz = camZ + (mouseY - field_22790 / 2) / old
        camX = wx - (mouseX - field_22789 / 2) / scale; camZ = wz - (mouseY - field_22790 / 2) / scale
        return true
    }

    // Tracks held WASD keys for the panning in render3d; returns whether [k] is a pan key.
    private fun setPan(k: Int, down: Boolean): Boolean = when (k) {
        org.lwjgl.glfw.GLFW.GLFW_KEY_W -> { keyW = down; true }
        org.lwjgl.glfw.GLFW.GLFW_KEY_S -> { keyS = down; true }
        org.lwjgl.glfw.GLFW.GLFW_KEY_A -> { keyA = down; true }
        org.lwjgl.glfw.GLFW.GLFW_KEY_D -> { keyD = down; true }
        else -> false
    }

    /**
     * Keys are checked in order: Esc first closes an open menu, then 3D pan keys are consumed,
     * then Space recenters, and only after that do M or Esc close the screen via method_25419.
     */
    override fun method_25404(event: class_11908): Boolean {
        val k = event.comp_4795()
        if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && menuOpen) { menuOpen = false; menuFav = null; return true }
        // In 2D the WASD keys are not consumed here and fall through.
        if (mode3d && setPan(k, true)) return true
        if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) {
            // Space: recenter the view on the player.
            val p = class_310.method_1551().field_1724
            // Space prefers the live player entity and falls back to PhoneData.
            if (p != null) { camX = p.method_23317(); camZ = p.method_23321() } else { camX = PhoneData.worldX; camZ = PhoneData.worldZ }
            centered = true
            return true
        }
        return when (k) { org.lwjgl.glfw.GLFW.GLFW_KEY_M, org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> { method_25419(); true }
            else -> super.method_25404(event) }
    }

    override fun method_16803(event: class_11908): Boolean {
        // Key releases are tracked in both modes, so a key let go after switching to 2D does not
        // stay held.
        if (setPan(event.comp_4795(), false)) return true
        return super.method_16803(event)
    }

    /**
     * Undoes the radius set in method_25426 and clears the view-centre focus that render3d set.
     */
    override fun method_25432() {
        keyW = false; keyA = false; keyS = false; keyD = false
        // Back to the normal minimap focus and radius.
        Minimap3D.focusX = null; Minimap3D.focusZ = null; Minimap3D.radius = 64
        Minimap3D.requestRebuild()
        super.method_25432()
    }
    override fun method_25421() = false

    /**
     * Matches the lower-cased category against German and English aliases; unknown categories get
     * the same colour as the favourite star.
     */
    private fun poiColor(cat: String) = when (cat.lowercase()) {
        "polizei", "police" -> -0xF57B01; "bank" -> -0xCF2EA8; "shop", "laden" -> -0xC8A1; "hospital", "krankenhaus", "medic" -> -0x9495; "feuerwehr", "fire" -> -0x85E8; "job", "arbeit" -> -0x60F6; else -> -0x2E9A }

    /** Scales the RGB channels of an ARGB color by a factor, keeping alpha. */
    private fun shade(argb: Int, f: Float): Int {
        val a = (argb ushr 24) and 0xFF
        val r = (((argb ushr 16) and 0xFF) * f).toInt().coerceIn(0, 255)
        val gg = (((argb ushr 8) and 0xFF) * f).toInt().coerceIn(0, 255)
        val b = ((argb and 0xFF) * f).toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (gg shl 8) or b
    }

    private fun disc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        // Fills the circle row by row, each row spanning ±floor(√(r² − dy²)). Example: r 4 → the
        // middle row spans 9 px.
        for (dy in -r..r) { val dx = Math.sqrt((r * r - dy * dy).toDouble()).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c) }
    }

    // Rounded rectangle built from three fills (corners cut square).
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, rr: Int) {
        // The radius is capped at half the smaller side so the centre fill never inverts; the
        // three fills leave an r×r notch at each corner.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, color)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, color)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, color)
    }

    // Scaled text; align 0 = left, 1 = centered, 2 = right.
    private fun text(g: class_332, x: Int, y: Int, t: String, color: Int, s: Float, align: Int) {
        // Scales the matrix, so positions are divided by s to land at the requested px. Example: x
        // 200, s 0.5, text width 40, centred → 400 − 20 = 380 in scaled units, drawn at 190 px.
        g.method_51448().pushMatrix(); g.method_51448().scale(s, s)
        val w = field_22793.method_1727(t)
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w.toFloat(); else -> x / s }
        g.method_51433(field_22793, t, dx.toInt(), (y / s).toInt(), color, false)
        g.method_51448().popMatrix()
    }
    companion object { /** Upper bound on the blocks shown vertically in 3D mode. */
        private const val MAX_BLOCKS_OUT = 560f }
}
