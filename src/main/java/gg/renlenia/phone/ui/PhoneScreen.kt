/*
 * Draws a phone device each frame and chooses one content view by priority: an active call, then a
 * pending vehicle offer, then the home grid, then the app named by the top of the route stack.
 * Drawing and input are tied together. Every render clears and rebuilds the list of click
 * rectangles, and the mouse handler tests that list newest first, so a click acts on what the last
 * frame drew. Per-app state lives in fields that goHome and back reset, requests go out through
 * PhoneNet as JSON strings with a "t" type, and each frame reads the current values from
 * PhoneData. Companion fields hand deep links and a saved route to the next instance's first init.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import java.time.LocalTime
import java.util.Locale
import kotlin.math.sqrt
import net.minecraft.class_10799
import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW

/**
 * The phone (F1): PhoneFrame's device with a status bar, on the wallpaper of [WallpaperStore]. A
 * route stack ("home", "app:<id>") holds where it is; the home shows the apps of the server's
 * layout that the phone has. A call or a vehicle offer is shown over any route. Alt pins it while
 * walking (PhoneClient); the HUD then draws it small through [renderPinned].
 */
class PhoneScreen : class_437(class_2561.method_43470("Handy")) {

    /**
     * The last element is the current view. back only removes an entry while more than one
     * remains; goHome resets the stack to just "home".
     */
    private val route = arrayListOf("home")
    /**
     * Guards method_25426 so the PhoneNet.open call and the deep-link setup run once per instance.
     */
    private var opened = false
    // Device screen rectangle and mouse position, set in render.
    private var bx = 0; private var by = 0; private var bw = 0; private var bh = 0
    /**
     * Starting at -1 keeps every hit test false until the first render stores a real mouse
     * position.
     */
    private var mx = -1; private var my = -1
    // Click targets, rebuilt every frame from what is drawn and clipped to clipY0..clipY1.
    private val clicks = ArrayList<Pair<IntArray, () -> Unit>>()
    /**
     * Vertical band that click and hover accept. During content drawing it is the area between the
     * status bar and the home pill; afterwards it widens to the whole device.
     */
    private var clipY0 = 0; private var clipY1 = 0
    /**
     * Content offset in pixels, clamped to 0..maxScroll. drawApp recomputes maxScroll after
     * drawing, so the scroll handler always clamps against the previous frame's content height.
     */
    private var scroll = 0; private var maxScroll = 0

    // Open parts inside the apps: a contact, an SMS thread, the pay recipient, a photo.
    private var contact: PhoneData.ContactEntry? = null
    /**
     * A non-null peer makes the sms app show that thread instead of the thread list.
     */
    private var peer: String? = null; private var peerName = ""
    /**
     * An empty payUuid means no recipient is chosen. The only place that sets it is the pay deep
     * link in method_25426.
     */
    private var payUuid = ""; private var payName = ""
    private var photo: PhotoGallery.Photo? = null

    // Text inputs; [input] is the one being typed into.
    private val smsText = StringBuilder(); private val payAmount = StringBuilder(); private val funkText = StringBuilder()
    /**
     * Compared by identity (===) with the three builders to decide what Enter does and which field
     * draws as active.
     */
    private var input: StringBuilder? = null
    /**
     * Grows by partialTick * 0.05 each frame. field shows the caret bar while the fractional part
     * is below 0.5, which makes it blink.
     */
    private var caret = 0f

    /**
     * Colours are packed ARGB. toInt keeps the bit pattern, so values with a high alpha byte
     * become negative Ints.
     */
    private val cInk = 0xFFFFFFFF.toInt()
    private val cMuted = 0xFF9FAAB8.toInt()
    private val cApp = 0xF20B0D12.toInt()
    private val cPanel = 0xFF1A1F28.toInt()
    private val cAccent = 0xFF0A84FF.toInt()
    private val cGreen = 0xFF34C759.toInt()
    private val cRed = 0xFFFF453A.toInt()

    override fun method_25426() {
        // init runs again on resize and when a pinned phone comes back; only the first one opens it.
        if (opened) return
        opened = true
        // Opened once per instance. It pairs with the PhoneNet.close in method_25432, which is
        // skipped while this instance is the pinned one.
        PhoneNet.open()
        // The saved route is restored first, so a deep link below pushes its app on top of it. If
        // both deep links are set, the bank is pushed last and ends up as the current view.
        suspendedRoute?.let { route.clear(); route.addAll(it); suspendedRoute = null }
        deepLinkPeer?.let { openApp("sms"); openThread(it, deepLinkName ?: "") }
        deepLinkPayUuid?.let { openApp("bank"); payUuid = it; payName = deepLinkPayName ?: "" }
        // All four deep-link fields are cleared so each one applies to a single opening only.
        deepLinkPeer = null; deepLinkName = null; deepLinkPayUuid = null; deepLinkPayName = null
    }

    override fun method_25420(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {} // no background

    /** Draws the phone small in the bottom-right corner while pinned (walk-through mode). */
    fun renderPinned(g: class_332, partialTick: Float) {
        val m = g.method_51448()
        val w = field_22789.toFloat(); val h = field_22790.toFloat()
        // Translate, scale, translate back: the bottom-right corner (w, h) stays fixed and
        // everything shrinks toward it. For example, the point (0, 0) lands at (0.4w, 0.4h).
        m.pushMatrix(); m.translate(w, h); m.scale(0.6f, 0.6f); m.translate(-w, -h)
        // Coordinates of -1 fall outside every hit rectangle, so nothing is drawn hovered.
        runCatching { method_25394(g, -1, -1, partialTick) }
        m.popMatrix()
    }

    override fun method_25421(): Boolean = false

    override fun method_25394(g: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        mx = mouseX; my = mouseY
        caret += partialTick * 0.05f
        // Cleared before anything is drawn, so only targets registered by this frame can take a
        // click.
        clicks.clear()
        // geometry returns x, y, width and height in that order, and they are kept in bx, by, bw
        // and bh for the helpers and hit tests.
        val geo = PhoneFrame.geometry(field_22789, field_22790)
        bx = geo[0]; by = geo[1]; bw = geo[2]; bh = geo[3]
        PhoneFrame.draw(g, bx, by, bw, bh)
        // Content runs from below the status bar down to 14 px above the device bottom, leaving
        // room for the home pill.
        val top = by + PhoneFrame.statusH(bh); val bottom = by + bh - 14
        val cur = route.last()
        val offer = PhoneData.vehOffer
        // The wallpaper appears only on a plain home screen. Calls, offers and apps get the nearly
        // opaque cApp fill with the same corner radius.
        if (cur == "home" && PhoneData.callState == "none" && offer == null) drawWallpaper(g)
        else PhoneFrame.roundRect(g, bx, by, bx + bw, by + bh, cApp, PhoneFrame.cornerR(bw))
        clipY0 = top; clipY1 = bottom
        g.method_44379(bx, top, bx + bw, bottom)
        // Order matters: a call hides an offer, and both hide the route, even though the route
        // stays where it is underneath.
        when {
            PhoneData.callState != "none" -> drawCall(g, top, bottom)
            offer != null -> drawVehOffer(g, offer, top, bottom)
            cur == "home" -> drawHome(g, top)
            else -> drawApp(g, cur.removePrefix("app:"), top, bottom)
        }
        // Closes the region opened by method_44379 before the status bar is drawn, since that bar
        // lies above top.
        g.method_44380()
        // Widening the clip lets the status bar and the home pill, which sit outside top..bottom,
        // register hover and clicks.
        clipY0 = by; clipY1 = by + bh
        drawStatusBar(g)
        // home pill: back to the home screen
        val hw = bw / 3; val hx = bx + (bw - hw) / 2; val hy = by + bh - 7
        // The pill is drawn 4 px tall, but its hover and click area is 12 px tall so it is easier
        // to hit.
        PhoneFrame.roundRect(g, hx, hy - 2, hx + hw, hy + 2, if (hover(hx, hy - 6, hx + hw, hy + 6)) cInk else 0xAAFFFFFF.toInt(), 2)
        // Registered last, so it wins over any content target it overlaps.
        click(hx, hy - 6, hx + hw, hy + 6) { goHome() }
    }

    /** The wallpaper image, cut to the screen's round corners the way PhoneFrame.roundRect cuts fills. */
    private fun drawWallpaper(g: class_332) {
        val tex = WallpaperStore.current()?.tex ?: return
        val r = PhoneFrame.cornerR(bw)
        // Draws one horizontal band of the texture. The source u is the inset and v is y - by,
        // with a texture size of bw by bh, so the image maps pixel for pixel onto the device
        // rectangle.
        fun strip(y: Int, h: Int, inset: Int) = g.method_25302(class_10799.field_56883, tex, bx + inset, y,
            inset.toFloat(), (y - by).toFloat(), bw - 2 * inset, h, bw - 2 * inset, h, bw, bh)
        // Full-width middle band between the rounded corner rows.
        strip(by + r, bh - 2 * r, 0)
        for (i in 0 until r) {
            // dy is the distance from the corner circle's centre to the middle of row i.
            val dy = r - i - 0.5
            // The inset is where the circle edge crosses that row. For r = 8 and i = 0, dy = 7.5
            // and sqrt(64 - 56.25) ≈ 2.78, so the inset is 5. For i = 7, dy = 0.5 and the inset
            // rounds to 0.
            val inset = Math.round(r - sqrt(r.toDouble() * r - dy * dy)).toInt().coerceIn(0, r)
            // The same inset serves the mirrored row at the bottom edge.
            strip(by + i, 1, inset); strip(by + bh - 1 - i, 1, inset)
        }
    }

    private fun drawStatusBar(g: class_332) {
        // Two thirds of the corner radius is used as side padding for the clock and the battery
        // icon.
        val sh = PhoneFrame.statusH(bh); val r = PhoneFrame.cornerR(bw) * 2 / 3
        // Centres the roughly 6 px tall text vertically in the status bar.
        val ty = by + (sh - 6) / 2
        text(g, bx + r, ty, clock(), cInk, 0.75f)
        PhoneFrame.roundRect(g, bx + bw / 2 - 18, by + 3, bx + bw / 2 + 18, by + sh - 3, 0xFF000000.toInt(), 5)
        val x1 = bx + bw - r
        PhoneFrame.roundRect(g, x1 - 14, ty, x1, ty + 7, 0xFF8A93A0.toInt(), 2)
        // The battery fill has a fixed width; no charge value is read.
        PhoneFrame.roundRect(g, x1 - 13, ty + 1, x1 - 4, ty + 6, cGreen, 1)
    }

    // ── Home ──

    private fun drawHome(g: class_332, top: Int) {
        // The clock is drawn at 2.2× scale, centred, with a shadow so it reads over the wallpaper.
        text(g, bx + bw / 2, top + 12, clock(), cInk, 2.2f, 1, shadow = true)
        // Only the apps the phone has; null means the server has not sent its layout yet.
        val apps = PhoneData.layoutApps?.filter { it.id in APPS }
        if (apps == null) { text(g, bx + bw / 2, top + 60, "Verbinde …", cMuted, 0.8f, 1, shadow = true); return }
        // Example: bw = 170 gives 3 columns, cell = (170 - 16) / 3 = 51 and icon = 33.
        val cols = if (bw < 180) 3 else 4; val cell = (bw - 16) / cols; val icon = (cell * 0.66f).toInt()
        apps.forEachIndexed { i, a ->
            val x = bx + 8 + (i % cols) * cell; val y = top + 50 + (i / cols) * (icon + 22)
            // Centres the icon horizontally in its cell; each grid row is icon + 22 px tall so the
            // label fits below it.
            val ix = x + (cell - icon) / 2
            PhoneFrame.roundRect(g, ix, y, ix + icon, y + icon, a.accent, icon / 4)
            if (hover(ix, y, ix + icon, y + icon)) PhoneFrame.roundRect(g, ix, y, ix + icon, y + icon, 0x33FFFFFF, icon / 4)
            text(g, ix + icon / 2, y + icon / 2 - 6, a.label.take(1).uppercase(), cInk, 1.4f, 1)
            text(g, x + cell / 2, y + icon + 4, a.label, cInk, 0.62f, 1, cell - 2, shadow = true)
            // The target spans the whole cell width and the icon plus 12 px of label.
            click(x, y, x + cell, y + icon + 12) { openApp(a.id) }
        }
    }

    /** Opens app [id]: pushes its route and asks the server for its data; the camera is its own screen. */
    private fun openApp(id: String) {
        // The camera swaps in a CameraScreen; the route is left unchanged and no data request is
        // sent.
        if (id == "camera") { class_310.method_1551().method_1507(CameraScreen()); return }
        // Resetting scroll and input keeps the previous app's scroll offset and focused field from
        // carrying over.
        route.add("app:$id"); scroll = 0; input = null
        PhoneNet.request(id)
    }

    private fun goHome() {
        route.clear(); route.add("home")
        // Clearing the inner parts makes the next openApp start at the app's list rather than an
        // old detail view.
        contact = null; peer = null; photo = null; input = null; scroll = 0
    }

    /** Esc and the back arrow: closes what is open inside the app, then the app, then the phone. */
    private fun back() {
        // Example: with route [home, app:sms] and an open thread, the first back closes the
        // thread, the second returns home and the third closes the phone.
        val cur = route.last()
        // A bank recipient never counts as an inner part here, so back from the bank always pops
        // the route.
        scroll = 0; input = null
        when {
            cur == "app:gallery" && photo != null -> photo = null
            cur == "app:sms" && peer != null -> peer = null
            cur == "app:contacts" && contact != null -> contact = null
            route.size > 1 -> route.removeAt(route.size - 1)
            else -> method_25419()
        }
    }

    // ── Apps ──

    private fun drawApp(g: class_332, id: String, top: Int, bottom: Int) {
        // app is null when no layout has arrived or the id is not in it; the accent then falls
        // back to cAccent.
        val app = PhoneData.layoutApps?.firstOrNull { it.id == id }
        val accent = app?.accent ?: cAccent
        val x0 = bx + 8; val x1 = bx + bw - 8
        // The thread view does not scroll. maxScroll 0 makes the scroll handler clamp to 0, and
        // the header ignores scroll.
        if (id == "sms" && peer != null) {
            maxScroll = 0
            header(g, top + 2, peerName.ifEmpty { "Nachricht" }, accent)
            drawThread(g, x0, x1, top + 24, bottom)
            return
        }
        // Title fallback chain: the open inner part, then the layout label, then the APPS label,
        // then the raw id.
        val title = when (id) {
            "contacts" -> contact?.name
            "gallery" -> photo?.let { "Foto" }
            else -> null
        } ?: app?.label ?: APPS[id] ?: id
        // The header is shifted up by scroll, and because every draw function starts at its y0,
        // all app content moves with it.
        val y0 = header(g, top + 2 - scroll, title, accent)
        // Each draw function returns the y just below its last element, which feeds the scroll
        // limit.
        val y = when (id) {
            "contacts" -> drawContacts(g, x0, x1, y0, accent)
            "sms" -> drawThreads(g, x0, x1, y0, accent)
            "bank" -> drawBank(g, x0, x1, y0)
            "gallery" -> drawGallery(g, x0, x1, y0)
            "funk" -> drawFunk(g, x0, x1, y0, accent)
            "insta" -> drawFeed(g, x0, x1, y0)
            else -> drawSettings(g, x0, x1, y0)
        }
        // The unscrolled content end minus the visible bottom, plus 6 px of margin. Example: y =
        // 400 at scroll 50 with bottom 380 gives maxScroll 76.
        maxScroll = (y + scroll - bottom + 6).coerceAtLeast(0)
    }

    private fun header(g: class_332, y: Int, title: String, accent: Int): Int {
        // The back arrow's hit area is 24 × 16 px at the left; the title gets bw - 64 so it never
        // runs under the arrow.
        text(g, bx + 12, y + 2, "‹", if (hover(bx + 4, y, bx + 28, y + 16)) cInk else accent, 1.5f)
        click(bx + 4, y, bx + 28, y + 16) { back() }
        text(g, bx + bw / 2, y + 5, title, cInk, 0.9f, 1, bw - 64)
        return y + 22
    }

    private fun drawContacts(g: class_332, x0: Int, x1: Int, y0: Int, accent: Int): Int {
        val c = contact
        if (c == null) {
            if (PhoneData.contacts.isEmpty()) return hint(g, y0, "Keine Kontakte.")
            var y = y0
            // row returns the next y. Picking a contact resets scroll so the detail view starts at
            // its top.
            for (e in PhoneData.contacts) y = row(g, x0, x1, y, e.name, e.sub, accent) { contact = e; scroll = 0 }
            return y
        }
        var y = y0
        text(g, bx + bw / 2, y, c.sub, cMuted, 0.75f, 1)
        y += 14
        val mid = (x0 + x1) / 2
        // Call and message buttons split the width with a 6 px gap.
        button(g, x0, y, mid - 3, y + 20, "Anrufen", cGreen) { startCall(c) }
        // Opens sms on top of the contacts route with contact still set, so back clears the
        // thread, then the sms list, and lands on this contact again.
        button(g, mid + 3, y, x1, y + 20, "Nachricht", accent) { openApp("sms"); openThread(c.uuid, c.name) }
        y += 30
        text(g, x0, y, "Anrufe", cMuted, 0.75f); y += 12
        // Entries are looked up by both name and uuid.
        val log = CallLog.forContact(c.name, c.uuid)
        if (log.isEmpty()) return hint(g, y, "Noch keine Anrufe.")
        for (e in log) {
            text(g, x0, y, if (e.outgoing) "↗ Ausgehend" else "↙ Eingehend", if (e.outgoing) cInk else cGreen, 0.75f)
            text(g, x1, y, CallLog.ago(e.at), cMuted, 0.75f, 2)
            y += 12
        }
        return y
    }

    private fun drawThreads(g: class_332, x0: Int, x1: Int, y0: Int, accent: Int): Int {
        if (PhoneData.threads.isEmpty()) return hint(g, y0, "Keine Nachrichten.")
        var y = y0
        // The thread's unread count becomes the row badge, which shows "9+" above 9.
        for (t in PhoneData.threads) y = row(g, x0, x1, y, t.who, t.preview, accent, t.unread) { openThread(t.uuid, t.who) }
        return y
    }

    /** Opens the thread with [uuid]; the server answers with convPeer and conversation. */
    private fun openThread(uuid: String, name: String) {
        // peer is set before the server replies; drawThread hides messages until convPeer matches
        // it.
        peer = uuid; peerName = name; scroll = 0
        PhoneNet.send(JsonObject().apply { addProperty("t", "sms.open"); addProperty("peer", uuid) }.toString())
    }

    /** The open conversation, newest at the bottom above the input line. */
    private fun drawThread(g: class_332, x0: Int, x1: Int, top: Int, bottom: Int) {
        // The input line and the send button sit 22 px above the bottom, and messages stack upward
        // from just above them.
        val inY = bottom - 22
        field(g, x0, inY, x1 - 26, smsText, "Nachricht …")
        button(g, x1 - 22, inY, x1, inY + 18, "➤", cAccent) { sendSms() }
        // Until the reply for this peer arrives, no other peer's messages are shown.
        val msgs = if (PhoneData.convPeer == peer) PhoneData.conversation else emptyList()
        if (msgs.isEmpty()) { hint(g, inY - 20, "Schreibe ${peerName.ifEmpty { "etwas" }} …"); return }
        // Bubbles are at most 78% of the content width; text wraps 8 px narrower for 4 px of
        // padding on each side.
        val paneW = ((x1 - x0) * 0.78f).toInt()
        var y = inY - 4
        // Walks newest first, upward from the input line, and stops once y passes top. Older
        // messages are not drawn, and this view has no scrolling.
        for (m in msgs.asReversed()) {
            if (y < top) break
            val lines = wrap(m.text, paneW - 8)
            // Lines are 9 px apart plus 5 px of padding, so a two-line bubble is 23 px tall.
            val h = lines.size * 9 + 5
            y -= h
            // A single-line bubble shrinks to the text width plus 9; wrapped text uses the full
            // pane width.
            val w = if (lines.size == 1) field_22793.method_1727(m.text) + 9 else paneW
            // Own messages are right-aligned in the accent colour; others are left-aligned on the
            // panel colour.
            val x = if (m.me) x1 - w else x0
            PhoneFrame.roundRect(g, x, y, x + w, y + h, if (m.me) cAccent else cPanel, 5)
            lines.forEachIndexed { i, l -> g.method_51430(field_22793, l, x + 4, y + 3 + i * 9, cInk, false) }
            y -= 4
        }
    }

    private fun sendSms() {
        val p = peer ?: return
        // Whitespace-only text counts as empty and sends nothing; the field keeps its content in
        // that case.
        val t = smsText.toString().trim()
        if (t.isEmpty()) return
        PhoneNet.send(JsonObject().apply { addProperty("t", "sms.send"); addProperty("to", p); addProperty("text", t) }.toString())
        Sfx.msgSent()
        smsText.setLength(0)
        openThread(p, peerName)   // reload the conversation with the new message
    }

    private fun drawBank(g: class_332, x0: Int, x1: Int, y0: Int): Int {
        var y = y0
        PhoneFrame.roundRect(g, x0, y, x1, y + 40, cPanel, 8)
        text(g, x0 + 8, y + 6, "Kontostand", cMuted, 0.7f)
        // money shows "…" while the balance is null.
        text(g, x0 + 8, y + 19, money(PhoneData.balance), cInk, 1.4f)
        y += 48
        text(g, x0, y, "Überweisen", cMuted, 0.75f); y += 12
        // Without a recipient, only the instructions show and there is no amount field or send
        // button.
        if (payUuid.isEmpty()) {
            y = para(g, x0, y, "Empfänger: Spieler ansehen, Interaktionsmenü, Bezahlen.", cMuted, x1 - x0) + 8
        } else {
            text(g, x0, y, "An: ${payName.ifEmpty { "Spieler" }}", cInk, 0.8f); y += 12
            field(g, x0, y, x1, payAmount, "Betrag in $")
            button(g, x0, y + 22, x1, y + 40, "Senden", cGreen) { pay() }
            y += 48
        }
        text(g, x0, y, "Verlauf", cMuted, 0.75f); y += 12
        for (t in PhoneData.bankHistory) {
            text(g, x0, y, t.label, cInk, 0.75f, 0, x1 - x0 - 64)
            // Only non-negative amounts get a "+". Negatives carry the minus from formatting, so
            // -500 reads "$ -500" and 1234 reads "+$ 1.234".
            text(g, x1, y, (if (t.amount >= 0) "+" else "") + money(t.amount), if (t.amount >= 0) cGreen else cRed, 0.75f, 2)
            y += 12
        }
        return y
    }

    /** Sends the payment; an empty or non-numeric amount sends nothing. */
    private fun pay() {
        // Zero, negatives, decimals such as "12.5" and text are all refused with Sfx.deny, so a
        // payment only goes out for a positive whole number.
        val amount = payAmount.toString().trim().toLongOrNull()?.takeIf { it > 0 }
        if (amount == null) { Sfx.deny(); return }
        PhoneNet.send(JsonObject().apply {
            addProperty("t", "bank.pay"); addProperty("uuid", payUuid); addProperty("name", payName); addProperty("amount", amount)
        }.toString())
        Sfx.confirm()
        // The recipient stays set, so another amount can be sent to the same player.
        payAmount.setLength(0); input = null
    }

    private fun drawGallery(g: class_332, x0: Int, x1: Int, y0: Int): Int {
        val p = photo
        if (p != null) {
            // A single photo is scaled to the full width. Example: width 150 and aspect 1.5 give a
            // height of 100.
            val h = ((x1 - x0) / p.aspect).toInt()
            g.method_25302(class_10799.field_56883, p.texId, x0, y0, 0f, 0f, x1 - x0, h, p.w, p.h, p.w, p.h)
            return y0 + h
        }
        val all = PhotoGallery.all()
        if (all.isEmpty()) return hint(g, y0, "Noch keine Fotos.")
        // Three columns with 4 px gaps: d = (width - 8) / 3.
        val d = (x1 - x0 - 8) / 3
        all.forEachIndexed { i, ph ->
            val x = x0 + (i % 3) * (d + 4); val y = y0 + (i / 3) * (d + 4)
            // square centre crop of the photo
            val s = minOf(ph.w, ph.h)
            // The source is an s × s square offset to the centre. A 640 × 480 photo uses s = 480
            // with u = 80 and v = 0.
            g.method_25302(class_10799.field_56883, ph.texId, x, y, ((ph.w - s) / 2).toFloat(), ((ph.h - s) / 2).toFloat(), d, d, s, s, ph.w, ph.h)
            click(x, y, x + d, y + d) { photo = ph; scroll = 0 }
        }
        // (n + 2) / 3 rounds the row count up, so 7 photos take 3 rows.
        return y0 + (all.size + 2) / 3 * (d + 4)
    }

    private fun drawFunk(g: class_332, x0: Int, x1: Int, y0: Int, accent: Int): Int {
        var y = y0
        val ch = PhoneData.funkCh
        PhoneFrame.roundRect(g, x0, y, x1, y + 34, cPanel, 8)
        text(g, x0 + 8, y + 5, "Kanal", cMuted, 0.7f)
        // "off" and "fraktion" are special channel values shown as words; any other channel is
        // shown as is.
        text(g, x0 + 8, y + 17, if (ch == "off") "Aus" else if (ch == "fraktion") "Fraktion" else ch, cInk, 1.1f, 0, x1 - x0 - 16)
        y += 42
        if (ch != "off") {
            button(g, x0, y, x1, y + 18, "Verlassen", cRed) { PhoneNet.send("""{"t":"funk.leave"}"""); Sfx.radio(false) }
            y += 26
        }
        field(g, x0, y, x1, funkText, "Frequenz")
        // The field text is passed as typed; joinFunk trims it and ignores it if empty.
        button(g, x0, y + 22, x1, y + 40, "Beitreten", accent) { joinFunk(funkText.toString()) }
        y += 48
        // The faction row appears only when PhoneData says the player has a faction.
        if (PhoneData.funkHasFaction) y = row(g, x0, x1, y, "Fraktion", "Fraktionsfunk", accent) { joinFunk("fraktion") }
        val recent = FunkHistory.all()
        if (recent.isNotEmpty()) { text(g, x0, y, "Zuletzt", cMuted, 0.75f); y += 12 }
        for (f in recent) y = row(g, x0, x1, y, f, "Beitreten", accent) { joinFunk(f) }
        return y
    }

    private fun joinFunk(ch: String) {
        val c = ch.trim()
        if (c.isEmpty()) return
        PhoneNet.send(JsonObject().apply { addProperty("t", "funk.join"); addProperty("ch", c) }.toString())
        // Only frequencies are recorded as recent; the faction channel is reached through its own
        // row.
        if (c != "fraktion") FunkHistory.add(c)
        Sfx.radio(true)
        funkText.setLength(0); input = null
    }

    private fun drawFeed(g: class_332, x0: Int, x1: Int, y0: Int): Int {
        if (PhoneData.feed.isEmpty()) return hint(g, y0, "Noch keine Beiträge.")
        val w = x1 - x0
        var y = y0
        for (e in PhoneData.feed) {
            // An accent of 0 falls back to cAccent; any other value has its alpha forced to opaque
            // by the OR.
            val accent = if (e.accent == 0) cAccent else e.accent or 0xFF000000.toInt()
            PhoneFrame.roundRect(g, x0, y, x0 + 18, y + 18, accent, 9)
            text(g, x0 + 9, y + 5, e.author.take(1).uppercase(), cInk, 0.8f, 1)
            // The author line sits lower when there is no location, so it looks centred beside the
            // avatar.
            text(g, x0 + 24, y + (if (e.location == null) 5 else 1), e.author, cInk, 0.8f, 0, w - 28)
            e.location?.let { text(g, x0 + 24, y + 11, it, cMuted, 0.65f, 0, w - 28) }
            y += 22
            if (e.hasImage) {
                val tex = PhoneData.instaImg[e.id]
                // Each missing image is asked for once; the pending set is cleared when it arrives.
                if (tex == null && PhoneData.instaImgPending.add(e.id)) PhoneNet.send("""{"t":"insta.img","id":${e.id}}""")
                // Height comes from the known aspect, taken as square (1) until it arrives, and is
                // capped at 5/4 of the width. Example: w = 150 and aspect 0.5 give 300, capped to
                // 187.
                val h = (w / (PhoneData.instaImgAspect[e.id] ?: 1f)).toInt().coerceAtMost(w * 5 / 4)
                if (tex != null) g.method_25302(class_10799.field_56883, tex, x0, y, 0f, 0f, w, h, w, h, w, h)
                else { g.method_25294(x0, y, x1, y + h, cPanel); text(g, bx + bw / 2, y + h / 2 - 3, "Bild lädt …", cMuted, 0.75f, 1) }
                y += h + 4
            }
            text(g, x0, y, "♥ ${e.likes}   ${e.comments} Kommentare", if (e.liked) cRed else cMuted, 0.72f)
            y += 11
            if (e.caption.isNotEmpty()) y = para(g, x0, y, e.caption, cInk, w)
            y += 12
        }
        return y
    }

    /** The phone's own settings: the wallpaper. */
    private fun drawSettings(g: class_332, x0: Int, x1: Int, y0: Int): Int {
        text(g, x0, y0, "Hintergrund", cMuted, 0.75f)
        // Thumbnails fill three columns with 4 px gaps; their height follows
        // WallpaperStore.ASPECT.
        val cols = 3; val tw = (x1 - x0 - 8) / cols; val th = (tw / WallpaperStore.ASPECT).toInt()
        WallpaperStore.WALLPAPERS.forEachIndexed { i, wp ->
            val x = x0 + (i % cols) * (tw + 4); val y = y0 + 14 + (i / cols) * (th + 16)
            // The current wallpaper gets a 2 px accent border, drawn before the thumbnail so the
            // thumbnail covers its middle.
            if (i == WallpaperStore.index) PhoneFrame.roundRect(g, x - 2, y - 2, x + tw + 2, y + th + 2, cAccent, 5)
            val tex = wp.tex
            if (tex != null) g.method_25302(class_10799.field_56883, tex, x, y, 0f, 0f, tw, th, tw, th, tw, th)
            else PhoneFrame.roundRect(g, x, y, x + tw, y + th, 0xFF0B0B10.toInt(), 4)
            text(g, x + tw / 2, y + th + 3, wp.name, cMuted, 0.6f, 1, tw)
            click(x, y, x + tw, y + th) { WallpaperStore.set(i) }
        }
        // Same round-up row count as the gallery, with each row th + 16 tall to leave room for the
        // name.
        return y0 + 14 + (WallpaperStore.WALLPAPERS.size + cols - 1) / cols * (th + 16)
    }

    // ── Call and vehicle offer (over any route) ──

    private fun drawCall(g: class_332, top: Int, bottom: Int) {
        val cx = bx + bw / 2
        val st = PhoneData.callState
        val name = PhoneData.callOther.ifEmpty { "Unbekannt" }
        // Whole seconds since callSince, floored at 0 in case callSince lies in the future.
        val d = ((System.currentTimeMillis() - PhoneData.callSince) / 1000).coerceAtLeast(0)
        // Any state other than ring and dial shows the elapsed time; 125 s reads "02:05".
        val status = when (st) {
            "ring" -> if (PhoneData.callVideo) "Eingehender Videoanruf" else "Eingehender Anruf"
            "dial" -> "Wird angerufen …"
            else -> "%02d:%02d".format(d / 60, d % 60)
        }
        text(g, cx, top + 24, status, cMuted, 0.8f, 1)
        // A 60 × 60 rect with radius 30 gives the round avatar.
        PhoneFrame.roundRect(g, cx - 30, top + 50, cx + 30, top + 110, 0xFF1E3A63.toInt(), 30)
        text(g, cx, top + 72, name.take(1).uppercase(), cInk, 2f, 1)
        text(g, cx, top + 122, name, cInk, 1.2f, 1)
        val x0 = bx + 20; val x1 = bx + bw - 20
        // Accept exists only while ringing; the red button declines a ring and hangs up otherwise.
        if (st == "ring") button(g, x0, bottom - 64, x1, bottom - 40, "Annehmen", cGreen) { acceptCall() }
        button(g, x0, bottom - 32, x1, bottom - 8, if (st == "ring") "Ablehnen" else "Auflegen", cRed) { endCall() }
    }

    private fun startCall(c: PhoneData.ContactEntry) {
        // callState is not changed here; the call view appears only once PhoneData reports a call.
        PhoneNet.send(JsonObject().apply { addProperty("t", "call.start"); addProperty("uuid", c.uuid); addProperty("name", c.name) }.toString())
        CallLog.add(c.name, c.uuid)
    }

    /** Same message and local state as CallScreen's accept. */
    private fun acceptCall() {
        PhoneNet.send("""{"t":"call.accept"}""")
        // Logged as incoming. Setting state and start time locally switches the view to the
        // running call without waiting for the server.
        CallLog.add(PhoneData.callOther, PhoneData.callPeerUuid, outgoing = false)
        PhoneData.callState = "active"
        PhoneData.callSince = System.currentTimeMillis()
    }

    /** Declines a ringing call or ends the running one (CallScreen's decline, PhoneClient's K). */
    private fun endCall() {
        // Only a declined ring is logged here; hanging up an active call adds no entry.
        if (PhoneData.callState == "ring") CallLog.add(PhoneData.callOther, PhoneData.callPeerUuid, outgoing = false)
        PhoneNet.send("""{"t":"call.end"}""")
        // Set locally so the next frame goes back to the route view.
        PhoneData.callState = "none"
    }

    /**
     * Replaces the route view but is hidden while a call is shown, since drawCall is checked
     * first.
     */
    private fun drawVehOffer(g: class_332, o: PhoneData.VehOffer, top: Int, bottom: Int) {
        val x0 = bx + 16; val x1 = bx + bw - 16
        text(g, bx + bw / 2, top + 30, "Fahrzeugangebot", cInk, 1f, 1)
        para(g, x0, top + 52, "${o.from} bietet dir ${o.veh} an.", cMuted, x1 - x0)
        button(g, x0, bottom - 64, x1, bottom - 40, "Annehmen", cGreen) { answerOffer(o, true) }
        button(g, x0, bottom - 32, x1, bottom - 8, "Ablehnen", cRed) { answerOffer(o, false) }
    }

    private fun answerOffer(o: PhoneData.VehOffer, accept: Boolean) {
        PhoneNet.send(JsonObject().apply { addProperty("t", "veh.offer"); addProperty("id", o.id); addProperty("accept", accept) }.toString())
        // The offer is cleared locally after either answer, so the route view comes back right
        // away.
        PhoneData.vehOffer = null
    }

    // ── Input ──

    private fun click(x0: Int, y0: Int, x1: Int, y1: Int, action: () -> Unit) {
        // Clamps the target to the clip band and drops it when nothing is left. A row at 40..68
        // with clip top 50 is stored as 50..68.
        val a = maxOf(y0, clipY0); val b = minOf(y1, clipY1)
        if (a < b) clicks.add(intArrayOf(x0, a, x1, b) to action)
    }

    /**
     * Besides the rectangle, the mouse must be inside the clip band, so scrolled-out content never
     * lights up.
     */
    private fun hover(x0: Int, y0: Int, x1: Int, y1: Int) = mx in x0..x1 && my in y0..y1 && my in clipY0..clipY1

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Only button 0 is handled here; other buttons go to the superclass.
        if (event.method_74245() != 0) return super.method_25402(event, doubleClick)
        val x = event.comp_4798().toInt(); val y = event.comp_4799().toInt()
        // Newest first: a target drawn later lies on top.
        for ((r, action) in clicks.asReversed()) {
            // Bounds are inclusive on all sides. Sfx.tap plays before the action runs.
            if (x in r[0]..r[2] && y in r[1]..r[3]) { Sfx.tap(); action(); return true }
        }
        // A click that hits no target stops typing.
        input = null
        // A click on the device does nothing; a click outside puts the phone away.
        if (x in bx..(bx + bw) && y in by..(by + bh)) return true
        // The same close call that back uses when the route is at home.
        method_25419(); return true
    }

    override fun method_25401(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Positive scrollY lowers scroll by 16 px per step. Example: scroll 20 with scrollY -1
        // gives 36, then the value is clamped to the last frame's maxScroll.
        scroll = (scroll - (scrollY * 16).toInt()).coerceIn(0, maxScroll)
        return true
    }

    override fun method_25404(event: class_11908): Boolean {
        val k = event.comp_4795()
        // F1 closes the phone even while typing.
        if (k == GLFW.GLFW_KEY_F1) { method_25419(); return true }
        val inp = input
        // While typing every key is consumed, so Esc only stops typing.
        if (inp != null) {
            when (k) {
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> when {
                    // The focused builder decides the Enter action; any builder other than the sms
                    // and pay ones falls through to joining a funk channel.
                    inp === smsText -> sendSms()
                    inp === payAmount -> pay()
                    else -> joinFunk(funkText.toString())
                }
                GLFW.GLFW_KEY_ESCAPE -> input = null
                // Characters arrive through method_25400, so keys other than these three have no
                // effect while typing.
                GLFW.GLFW_KEY_BACKSPACE -> if (inp.isNotEmpty()) inp.setLength(inp.length - 1)
            }
            return true
        }
        val st = PhoneData.callState
        when {
            // K ends the call in any call state; Enter accepts only while ringing. Outside a call,
            // Esc goes back.
            k == GLFW.GLFW_KEY_K && st != "none" -> endCall()
            (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) && st == "ring" -> acceptCall()
            k == GLFW.GLFW_KEY_ESCAPE -> back()
            else -> return super.method_25404(event)
        }
        return true
    }

    override fun method_25400(event: class_11905): Boolean {
        val inp = input ?: return super.method_25400(event)
        // Each input is capped at 200 characters; the method_74227 check must pass before anything
        // is appended.
        if (event.method_74227() && inp.length < 200) inp.append(event.method_74226())
        return true
    }

    /** Pinning closes the screen too (PhoneClient sets the pin first); only leaving for good closes the phone. */
    override fun method_25432() {
        // Only when this exact instance is the pinned one does it keep the PhoneNet session open.
        if (!(walkPinned && pinnedInstance === this)) PhoneNet.close()
        super.method_25432()
    }

    // ── Drawing helpers ──

    /** List row with an initial avatar, [title], [sub] and an unread [badge]; returns the y below it. */
    private fun row(g: class_332, x0: Int, x1: Int, y: Int, title: String, sub: String, accent: Int, badge: Int = 0, action: () -> Unit): Int {
        // Rows are 28 px tall with a 4 px gap, which is why the function returns y + 32.
        PhoneFrame.roundRect(g, x0, y, x1, y + 28, if (hover(x0, y, x1, y + 28)) 0x2AFFFFFF else 0x16FFFFFF, 6)
        PhoneFrame.roundRect(g, x0 + 4, y + 4, x0 + 24, y + 24, accent, 10)
        text(g, x0 + 14, y + 10, title.take(1).uppercase(), cInk, 0.9f, 1)
        text(g, x0 + 30, y + 5, title, cInk, 0.8f, 0, x1 - x0 - 52)
        text(g, x0 + 30, y + 16, sub, cMuted, 0.68f, 0, x1 - x0 - 52)
        if (badge > 0) {
            PhoneFrame.roundRect(g, x1 - 20, y + 8, x1 - 6, y + 20, cRed, 6)
            text(g, x1 - 13, y + 11, if (badge > 9) "9+" else "$badge", cInk, 0.65f, 1)
        }
        click(x0, y, x1, y + 28, action)
        return y + 32
    }

    private fun button(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, label: String, color: Int, action: () -> Unit) {
        PhoneFrame.roundRect(g, x0, y0, x1, y1, color, 6)
        // Hover adds a white overlay on top of the base colour.
        if (hover(x0, y0, x1, y1)) PhoneFrame.roundRect(g, x0, y0, x1, y1, 0x33FFFFFF, 6)
        text(g, (x0 + x1) / 2, (y0 + y1) / 2 - 3, label, cInk, 0.8f, 1, x1 - x0 - 4)
        click(x0, y0, x1, y1, action)
    }

    /** One-line input over [sb] showing its end; a click starts typing into it. */
    private fun field(g: class_332, x0: Int, y0: Int, x1: Int, sb: StringBuilder, hint: String) {
        val active = input === sb
        PhoneFrame.roundRect(g, x0, y0, x1, y0 + 18, if (active) 0x33FFFFFF else 0x1EFFFFFF, 6)
        // The hint shows only while the field is empty and not focused.
        if (sb.isEmpty() && !active) text(g, x0 + 6, y0 + 6, hint, cMuted, 0.8f, 0, x1 - x0 - 12)
        else {
            // The caret bar is appended only while this field is focused, and only in the visible
            // half of the blink.
            var shown = sb.toString() + if (active && caret % 1f < 0.5f) "|" else ""
            // Drops leading characters until the text fits at 0.8 scale, so the end and the caret
            // stay visible.
            while (shown.length > 1 && field_22793.method_1727(shown) * 0.8f > x1 - x0 - 12) shown = shown.drop(1)
            text(g, x0 + 6, y0 + 6, shown, cInk, 0.8f)
        }
        // Clicking sets this builder as the one keystrokes go to.
        click(x0, y0, x1, y0 + 18) { input = sb }
    }

    private fun hint(g: class_332, y: Int, t: String): Int {
        // The hint is always centred on the device, whatever x range the caller uses.
        text(g, bx + bw / 2, y + 6, t, cMuted, 0.8f, 1)
        return y + 20
    }

    private fun wrap(t: String, w: Int) = field_22793.method_1728(class_2561.method_43470(t), w)

    /** [t] wrapped to [maxW]; returns the y below it. */
    private fun para(g: class_332, x: Int, y: Int, t: String, c: Int, maxW: Int): Int {
        val lines = wrap(t, maxW)
        // Lines are 9 px apart, matching the height that para returns.
        lines.forEachIndexed { i, l -> g.method_51430(field_22793, l, x, y + i * 9, c, false) }
        return y + lines.size * 9
    }

    /** Scaled text cut with "…" to [maxW]; [align] 0 left, 1 centred, 2 right of [x]. */
    private fun text(g: class_332, x: Int, y: Int, t: String, c: Int, s: Float = 1f, align: Int = 0,
                     maxW: Int = bw - 16, shadow: Boolean = false) {
        var str = t
        // When the text is too wide, characters are removed from the end until the text plus "…"
        // fits; a very narrow maxW leaves only "…".
        if (field_22793.method_1727(str) * s > maxW) {
            while (str.isNotEmpty() && field_22793.method_1727("$str…") * s > maxW) str = str.dropLast(1)
            str += "…"
        }
        val m = g.method_51448()
        m.pushMatrix(); m.scale(s, s)
        val w = field_22793.method_1727(str)
        // Positions are divided by s because the matrix is scaled. With x = 100 and s = 0.5, the
        // text is drawn at 200 in scaled space and lands at 100. Centred text also subtracts half
        // its width.
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w; else -> x / s }
        g.method_51433(field_22793, str, dx.toInt(), (y / s).toInt(), c, shadow)
        m.popMatrix()
    }

    /**
     * Local system time, zero-padded as HH:mm.
     */
    private fun clock() = LocalTime.now().let { "%02d:%02d".format(it.hour, it.minute) }

    /** Dollars with dotted thousands, e.g. "$ 1.234.567"; "…" while unknown. */
    private fun money(v: Long?): String = if (v == null) "…" else "$ " + "%,d".format(Locale.ROOT, v).replace(",", ".")

    /**
     * These fields outlive any single PhoneScreen. The deep links and suspendedRoute are consumed
     * and cleared by the next instance's first method_25426.
     */
    companion object {
        /** Walk-through mode: the phone stays on the HUD instead of closing. */
        @Volatile var walkPinned = false
        /** The pinned phone. */
        @Volatile var pinnedInstance: PhoneScreen? = null
        /** SMS thread (uuid, name) the next phone opens on, from the SMS notice. */
        var deepLinkPeer: String? = null
        // A null name falls back to an empty string when the thread opens.
        var deepLinkName: String? = null
        /** Pay recipient (uuid, name) the next phone opens the bank with, from the interaction menu. */
        var deepLinkPayUuid: String? = null
        // Shown as "Spieler" in the bank when null or empty.
        var deepLinkPayName: String? = null
        /** Route the next phone opens on, e.g. the gallery from the camera. */
        var suspendedRoute: MutableList<String>? = null

        /** The apps this phone has, by layout id, with their fallback labels. */
        private val APPS = mapOf(
            "contacts" to "Kontakte", "sms" to "Nachrichten", "bank" to "Bank", "gallery" to "Galerie",
            "camera" to "Kamera", "funk" to "Funk", "insta" to "Feed", "settings" to "Einstellungen",
        )
    }
}
