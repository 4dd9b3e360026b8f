package gg.renlenia.phone.ui

import com.google.gson.JsonObject
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import net.minecraft.class_4717
import org.lwjgl.glfw.GLFW

/**
 * ChatScreen mit einer Seite "Chat" (das normale Chat-Log) und einem Tab pro
 * SMS-Konversation. Tabs im selben Header-Stil wie die Chat-Zeile.
 *
 * **Tab ausblenden:** MITTELKLICK auf einen Tab nimmt die Konversation NUR auf
 * deinem Handy weg (lokal, kein Server-Call). Kommt eine *neue* Nachricht von ihr
 * (unread > 0), taucht ihr Tab beim naechsten Zeichnen der Tab-Leiste von alleine
 * wieder auf.
 */
class ChatScreen2(private val prefill: String) : class_437(class_2561.method_43470("Chat")) {

    companion object {
        fun openWith(command: Boolean) {
            val mc = class_310.method_1551()
            mc.execute { mc.method_1507(ChatScreen2(if (command) "/" else "")) }
        }
        /** Sitzungsweiter (Client-Leben) Verlauf deiner Eingaben, aelteste -> neueste,
         *  wie im Standard-Chat (Hoch/Runter durchblaettern). */
        private val sentHistory = ArrayList<String>()
        /** SMS-Konversationen, die du mit Mittelklick vom Handy genommen hast (uuid).
         *  Bleiben weg bis zur naechsten neuen Nachricht von dieser Person. */
        private val hiddenTabs = HashSet<String>()
        private const val MAX_HISTORY = 40
    }

    private lateinit var input: class_342
    private var suggestions: class_4717? = null
    /** uuid der aktiven SMS-Konversation; null = Seite "Chat". */
    private var activePeer: String? = null
    private var activeName: String = ""
    private val chipClicks = ArrayList<Pair<IntArray, () -> Unit>>()   // hit, action
    /** Tab-Hitboxen -> peer-uuid (fuer Mittelklick = ausblenden). */
    private val chipPeers = ArrayList<Pair<IntArray, String>>()
    /** Hoch/Runter-Durchblaettern durch [sentHistory]; -1 = frische Eingabe. */
    private var histIdx: Int = -1
    private var lastSmsReq = 0L
    private val cAccent = -12993032

    private fun refreshThreads() { PhoneNet.send("""{"t":"req","app":"sms"}"""); lastSmsReq = System.currentTimeMillis() }

    override fun method_25426() {
        val boxW = 300.coerceAtMost(field_22789 - 12)
        input = class_342(field_22793, field_22789 - 6 - boxW, field_22790 - 16, boxW, 14, class_2561.method_43470("Nachricht / Befehl")).apply {
            method_1880(256); method_1858(true); method_1852(prefill)
            runCatching { method_1872(false) }
        }
        method_37063(input); method_48265(input)
        val cs = class_4717(class_310.method_1551(), this, input, field_22793, false, false, 1, 10, true, -805306368)
        cs.method_23933(true)
        // Vorschlaege bei jeder Eingabe-Aenderung neu berechnen
        input.method_1863 { cs.method_23934() }
        cs.method_23934()
        suggestions = cs
        refreshThreads()
        // kam gerade ein SMS-Badge (Handy nicht offen) -> Chat auf diese
        // Konversation oeffnen und Badge verbrauchen
        val np = PhoneData.smsNotifyPeer
        // A notification only counts if it is at most 5000 ms old; resetting smsNotifyAt to 0
        // afterwards makes it single-use, so reopening the screen does not jump back to that
        // conversation.
        if (np.isNotBlank() && System.currentTimeMillis() - PhoneData.smsNotifyAt <= 5000) {
            hiddenTabs.remove(np)   // ein Badge bedeutet: der Tab MUSS da sein
            selectPeer(np, PhoneData.smsNotifyName)
            PhoneData.smsNotifyAt = 0L
        }
    }

    private fun selectPeer(uuid: String?, name: String) {
        activePeer = uuid; activeName = name
        if (uuid != null) PhoneNet.send(JsonObject().apply { addProperty("t", "sms.open"); addProperty("peer", uuid) }.toString())
    }

    override fun method_25394(g: class_332, mx: Int, my: Int, pt: Float) {
        // Re-requests the thread list at most every 2000 ms while the screen is open, so unread
        // counts and reappearing tabs stay current without a request per frame.
        if (System.currentTimeMillis() - lastSmsReq > 2000) refreshThreads()
        val boxW = 300.coerceAtMost(field_22789 - 12)
        val left = field_22789 - 6 - boxW; val right = left + boxW
        val chipY = input.method_46427() - 18
        // Hit boxes are rebuilt on every draw, so clicks always test against the tab layout of the
        // last frame, including tabs just hidden or reappeared.
        chipClicks.clear(); chipPeers.clear()
        // --- Tab-Leiste ---
        var cx = left
        val chatEnd = drawChip(g, cx, chipY, "Chat", activePeer == null, mx, my)
        chipClicks.add(intArrayOf(cx, chipY, chatEnd, chipY + 14) to { selectPeer(null, "") })
        cx = chatEnd + 4
        for (t in PhoneData.threads) {
            // A hidden tab is skipped until its thread reports unread messages; then it is
            // unhidden here during drawing, so hiding lasts only until the next new message.
            if (t.uuid in hiddenTabs) {
                if (t.unread <= 0) continue   // ohne neue Nachricht bleibt der Tab zu
                hiddenTabs.remove(t.uuid)     // Nachricht da: Tab klappt von alleine wieder auf
            }
            // Tabs that would start within 30 pixels of the right edge are not drawn at all, so
            // overflow conversations get no tab and no hit box this frame.
            if (cx > right - 30) break
            val start = cx
            val end = drawChip(g, cx, chipY, t.who, activePeer == t.uuid, mx, my, t.unread)
            val uuid = t.uuid
            val nm = t.who
            chipClicks.add(intArrayOf(start, chipY, end, chipY + 14) to { selectPeer(uuid, nm) })
            chipPeers.add(intArrayOf(start, chipY, end, chipY + 14) to uuid)
            cx = end + 4
        }
        // --- Inhalt ---
        val logBottom = chipY - 3
        if (activePeer == null) {
            // Seite "Chat": normales Chat-Log
            ChatRender.drawLog(g, field_22789, logBottom, 16, 0L)
        } else {
            drawSmsConversation(g, left, right, logBottom)
        }
        super.method_25394(g, mx, my, pt)
        suggestions?.method_23923(g, mx, my)
        if (activePeer == null) ChatRender.styleAt(mx, my)?.let { g.method_51441(field_22793, it, mx, my) }
    }

    private fun drawChip(g: class_332, x: Int, y: Int, label: String, active: Boolean, mx: Int, my: Int, unread: Int = 0): Int {
        val w = field_22793.method_1727(label) + 12
        val hov = mx in x..(x + w) && my in y..(y + 14)
        val bg = when { active -> -434881962; unread > 0 -> -434226646; hov -> -1071634382; else -> -1726341079 }
        g.method_25294(x, y, x + w, y + 14, bg)
        if (active) g.method_25294(x, y + 13, x + w, y + 14, cAccent)
        else if (unread > 0) g.method_25294(x, y + 13, x + w, y + 14, -13318311)
        g.method_51433(field_22793, label, x + 6, y + 3, if (active) -6298625 else if (unread > 0) -1 else -3681568, false)
        if (unread > 0) {
            // Unread-Bubble ragt oben rechts aus dem Chip (wie bei iOS).
            val cxr = x + w - 1; val cyr = y - 1; val r = 6
            disc(g, cxr, cyr, r, -2083521)
            // Counts above 9 show as "9+" so the label fits the 6 pixel radius bubble.
            val numStr = if (unread > 9) "9+" else unread.toString()
            val f = 0.72f
            g.method_51448().pushMatrix()
            g.method_51448().scale(f, f)
            // Coordinates are divided by the 0.72 scale so the number lands centered on the bubble
            // after scaling.
            g.method_51433(field_22793, numStr, ((cxr - field_22793.method_1727(numStr) * f / 2) / f).toInt(), ((cyr - 3) / f).toInt(), -1, false)
            g.method_51448().popMatrix()
        }
        return x + w
    }

    /** Unread-Bubble ohne Supersampling — harte Kante, wirkt low-res. */
    private fun disc(g: class_332, cx: Int, cy: Int, r: Int, c: Int) {
        for (dy in -r..r) {
            // Each row's half width follows the circle equation; for r = 6 and dy = 3, dx =
            // sqrt(36 - 9) = 5.
            val dx = kotlin.math.sqrt((r * r - dy * dy).toDouble()).toInt()
            g.method_25294(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c)
        }
    }

    private fun drawSmsConversation(g: class_332, left: Int, right: Int, bottomY: Int) {
        // Conversation data belongs to whichever peer was opened last; until the reply for the
        // active peer arrives, an empty list is shown instead of another peer's messages.
        val msgs = if (PhoneData.convPeer == activePeer) PhoneData.conversation else emptyList()
        g.method_25294(left, bottomY - 3, right, bottomY - 2, 0x33FFFFFF)
        if (msgs.isEmpty()) { g.method_51433(field_22793, "Schreibe ${activeName} …", left + 4, bottomY - 14, -7695454, false); return }
        val maxRows = 14
        // Only the newest 14 messages are shown; older ones are dropped instead of scrolled.
        val shown = if (msgs.size > maxRows) msgs.takeLast(maxRows) else msgs
        // Each row is 11 pixels high (10 bubble plus 1 gap), so with 14 rows the block starts 158
        // pixels above bottomY and ends 4 pixels above it.
        var y = bottomY - shown.size * 11 - 4
        for (msg in shown) {
            val paneW = ((right - left) * 0.72f).toInt()
            val x0 = if (msg.me) right - paneW else left
            g.method_25294(x0, y, x0 + paneW, y + 10, if (msg.me) -435518209 else -1071634382)
            g.method_51433(field_22793, trimTo(msg.text, paneW - 8), x0 + 4, y + 1, -1, false)
            y += 11
        }
    }

    private fun trimTo(s: String, maxW: Int): String {
        if (field_22793.method_1727(s) <= maxW) return s
        // Characters are removed one at a time until text plus ellipsis fits; if nothing fits,
        // only the ellipsis remains.
        var t = s; while (t.isNotEmpty() && field_22793.method_1727("$t…") > maxW) t = t.dropLast(1)
        return "$t…"
    }

    override fun method_25404(e: class_11908): Boolean {
        // Open suggestions get first chance at keys, so Up and Down browse suggestions before
        // history.
        if (suggestions?.method_23924(e) == true) return true
        return when (e.comp_4795()) {
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { send(); true }
            GLFW.GLFW_KEY_ESCAPE -> { method_25419(); true }
            // Hoch/Runter = eigener Verlauf (Standard-Chat-Feeling)
            GLFW.GLFW_KEY_UP -> if (sentHistory.isNotEmpty()) {
                // Entering history from a fresh line starts one past the newest entry, so the
                // decrement below lands on the newest; repeated Up presses stop at the oldest
                // (index 0).
                if (histIdx == -1) histIdx = sentHistory.size
                histIdx = (histIdx - 1).coerceAtLeast(0)
                input.method_1852(sentHistory[histIdx]); runCatching { input.method_1872(false) }; true
            } else super.method_25404(e)
            GLFW.GLFW_KEY_DOWN -> {
                // Down only steps forward while a newer entry exists; past the newest it returns
                // to a fresh, empty line and resets histIdx to -1, mirroring Up.
                if (histIdx in 0 until sentHistory.size - 1) { histIdx++; input.method_1852(sentHistory[histIdx]) }
                else { histIdx = -1; input.method_1852("") }
                runCatching { input.method_1872(false) }; true
            }
            else -> super.method_25404(e)
        }
    }

    override fun method_25402(e: class_11909, doubleClick: Boolean): Boolean {
        if (suggestions?.method_23922(e) == true) return true
        val mxm = e.comp_4798().toInt()
        val mym = e.comp_4799().toInt()
        // --- Mittelklick auf einen Tab = Konversation lokal vom Handy nehmen ---
        if (e.method_74245() == 2) {
            for ((r, peer) in chipPeers) {
                // Blank peer ids are ignored so a thread without a uuid can't put an empty entry
                // into the hidden set.
                if (peer.isNotBlank() && mxm in r[0]..r[2] && mym in r[1]..r[3]) {
                    hiddenTabs.add(peer)
                    // Hiding the open conversation falls back to the Chat page, since its tab will
                    // no longer be drawn.
                    if (activePeer == peer) selectPeer(null, "")
                    Sfx.tap()
                    return true
                }
            }
        }
        // --- linksklick auf Chip oder Chat-Link ---
        if (e.method_74245() == 0) {
            val mx = e.comp_4798().toInt(); val my = e.comp_4799().toInt()
            for ((r, act) in chipClicks) if (mx in r[0]..r[2] && my in r[1]..r[3]) { act(); return true }
            if (activePeer == null) {
                val hov = ChatRender.styleAt(mx, my)
                if (hov?.method_10970() != null && method_25430(hov)) return true
            }
        }
        return super.method_25402(e, doubleClick)
    }

    override fun method_25401(mx: Double, my: Double, sx: Double, sy: Double): Boolean {
        if (suggestions?.method_23921(sy) == true) return true
        return super.method_25401(mx, my, sx, sy)
    }

    /** Schickt die Eingabe: mit "/" als Befehl, auf einer SMS-Seite als SMS,
     *  sonst in den Spielerchat. */
    private fun send() {
        val text = input.method_1882().trim()
        // Enter on an empty line just closes the screen, like the standard chat.
        if (text.isEmpty()) { method_25419(); return }
        // Resending the same text as the newest entry does not add a duplicate; the list keeps at
        // most MAX_HISTORY entries by dropping the oldest.
        if (sentHistory.lastOrNull() != text) {
            sentHistory.add(text)
            while (sentHistory.size > MAX_HISTORY) sentHistory.removeAt(0)
        }
        histIdx = -1
        // Writing into a conversation makes sure its tab is not hidden anymore.
        activePeer?.let { hiddenTabs.remove(it) }
        val conn = class_310.method_1551().field_1724?.field_3944
        if (text.startsWith("/")) {
            // The leading slash is removed before sending as a command; failures while sending are
            // swallowed.
            runCatching { conn?.method_45730(text.removePrefix("/")) }
            method_25419()
        } else {
            val peer = activePeer
            if (peer != null) {
                // SMS-Seite: Text geht nur als SMS ans Netz, nicht in den Spielerchat.
                PhoneNet.send(JsonObject().apply { addProperty("t", "sms.send"); addProperty("to", peer); addProperty("text", text) }.toString())
                Sfx.msgSent()
                input.method_1852("")
                // Reopens the conversation right after sending so the new message is fetched from
                // the server.
                PhoneNet.send(JsonObject().apply { addProperty("t", "sms.open"); addProperty("peer", peer) }.toString())   // Konversation direkt neu laden
            } else { runCatching { conn?.method_45729(text) }; method_25419() }
        }
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    override fun method_25421(): Boolean = false
}
