/*
 * Lets the player choose face, hair, mouth and clothing on the phone screen, either in a character
 * creator (createMode) or as a later edit of an existing character. Each frame `render` draws the
 * current section and hands every clickable rectangle with its action to the `reg` callback.
 * Clicks change local selection state and send JSON messages through PhoneNet, while server
 * replies land in PhoneData fields that later frames read back. Picker sections keep a confirmed
 * ("chosen") and a live ("pending") value per kind, and clothing keeps a per-slot `pendingWorn`
 * map that is reset from `PhoneData.wardrobeWorn` whenever the server sends a new worn map. Every
 * preview request carries an increasing `seq`, and `open` resets view state and then calls
 * `requestData` again, which the constructor also calls once.
 */
package gg.renlenia.phone.ui

import com.google.gson.JsonNull
import com.google.gson.JsonObject

import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet

import net.minecraft.class_10799
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

// Ersatzliste der Mundstile aus MouthState.
private const val FIGURE_LOAD_MS = 4000L

/**
 * Builds one option per index of MouthState.STYLES, pairing each style id with the name at the
 * same index in STYLE_NAMES, so STYLE_NAMES must have at least as many entries; drawPicker uses it
 * only while the server's mouth list is empty.
 */
internal val MOUTH_FALLBACK = MouthState.STYLES.indices.map {
    PhoneData.AppearanceOption(MouthState.STYLES[it], MouthState.STYLE_NAMES[it])
}

/**
 * Holds selection and view state across frames, so one instance should live as long as the panel;
 * createMode switches to the creator flow, and initialSection picks the opening section only
 * outside the creator.
 */
class AppearancePanel(val createMode: Boolean, initialSection: String) {

    // Creator shows the three character parts; otherwise "face" opens together with mouth,
    // anything else opens a single section.
    val sections: List<String> = when {
        createMode -> listOf("face", "hair", "mouth")
        // For example, initialSection "hair" gives just ["hair"], while "" or an unknown value
        // such as "shoes" falls back to ["clothing"]; hair is shown next to face only in the
        // creator.
        initialSection == "face" -> listOf("face", "mouth")
        else -> listOf(initialSection.ifBlank { "clothing" }.let { if (it in listOf("face", "hair", "clothing", "mouth")) it else "clothing" })
    }
    /**
     * Starts at the first tab, and only open() changes it later, always to a member of sections.
     */
    var section: String = sections.first()
        private set

    private val cInk = 0xFFF2F5FA.toInt()
    private val cMut = 0xFF8B94A6.toInt()
    private val blue = 0xFF3DA9FC.toInt()
    private val green = 0xFF34C759.toInt()

    /**
     * Confirmed values per picker kind; an empty string means nothing is confirmed, which
     * canCreate treats as missing and the "none" row shows as confirmed.
     */
    private var chosenFace = ""
    private var chosenHair = ""
    private var chosenMouth = ""
    private var pendingFace = "" // live selection (applied to preview/picker before confirming)
    private var pendingHair = ""
    private var pendingMouth = ""
    /**
     * These flags make drawPicker seed the confirmed value from PhoneData.appearanceCurrent only
     * once per kind, so later frames do not overwrite the player's clicks.
     */
    private var initFace = false
    private var initHair = false
    private var initMouth = false
    /**
     * Makes sure the creator sends its extra wardrobe.shop request only once per panel, even
     * though every open() runs requestData again.
     */
    private var genderRequested = false
    /**
     * Counts whole grid rows in the face, hair and mouth picker but pixels in clothing; both draw
     * paths clamp it into range before use.
     */
    private var scroll = 0
    private var filterGroup = "" // active group chip
    /**
     * Index into cats, so the tab order in cats decides which number stands for which category.
     */
    private var clothTab = 0                     // which category is selected
    private var clothGroup: String? = null       // group key of the open color strip
    // Accessories get a sub-tab per wearing slot instead of one flat grid.
    private var accSub = "maske"
    /**
     * Each key is used both as the item type filter and as its own wear slot; "maske" is the
     * exception, matching a whole category instead of a type.
     */
    private val accSubs = listOf("maske" to "Masken", "hut" to "Hüte", "brille" to "Brillen", "schmuck" to "Schmuck", "tasche" to "Taschen")
    /**
     * Fixed list of slots used by syncPending, the preview and commit messages and the dirty
     * check; a slot missing here is never sent or compared.
     */
    private val wornSlots = listOf("oberteil", "hose", "schuhe", "kleid", "maske", "schmuck", "brille", "tasche", "hut")
    /**
     * After syncPending every key in wornSlots is present, with null meaning the slot is empty.
     */
    private val pendingWorn = HashMap<String, Int?>() // live choice per category (null = none)
    /**
     * Compared by reference in syncPending, so any new map object from the server resets the live
     * outfit even when its content is unchanged; open() sets it to null to force that reset.
     */
    private var lastWornRef: Map<String, Int>? = null
    /**
     * Raised by every preview request (requestBasePreview, preview, refreshCreatorMannequin,
     * requestPreview), so its value is the seq of the latest request.
     */
    private var previewSeq = 0           // seq of the NEWEST preview we sent
    /**
     * drawFigure shows "loading" instead of "no preview" for 4000 ms after this time.
     */
    private var previewRequestedAt = 0L  // when it was sent (drives the loading hint)
    // Buy pop-up when dressing unowned items.
    private var showBuyPopup = false
    // 3D preview rotation (degrees) — set by the rotate buttons.
    private var previewAngle = 0f

    /**
     * "acc" is not a real item category; drawClothing maps it to "maske" or "accessoire" depending
     * on accSub.
     */
    private val cats = listOf(
        "oberteil" to "Oberteil", "hose" to "Hose", "schuhe" to "Schuhe", "kleid" to "Kleid", "acc" to "Accessoires"
    )
    // Color words stripped from the end of clothing names.
    private val CLOTH_COLOR_WORDS = setOf(
        "schwarz", "weiss", "weiß", "grau", "anthrazit",
        "creme", "nude", "beige", "braun", "hellbraun", "dunkelbraun",
        "blau", "hellblau", "dunkelblau", "navy", "marine", "königsblau", "koenigsblau",
        "aqua", "türkis", "tuerkis", "mint", "smaragd", "grün", "gruen", "waldgrün", "waldgruen", "oliv",
        "rot", "bordeaux", "koralle", "himbeere", "beere", "rosa", "altrosa", "pink", "magenta",
        "flieder", "lavendel", "lila", "violett", "gelb", "senf", "gold",
        "pfirsich", "rubin", "rosé", "rose", "eisblau", "silber", "kupfer",
        "royal", "orange", "petrol", "khaki", "teal", "tan", "saphir", "champagner", "denim",
        "tarn",
    )

    /**
     * Runs during construction, before properties declared further down such as confirmCreate are
     * set up, so requestData may only use the fields declared above this block.
     */
    init { requestData() }

    /**
     * Looked up from the client instance on each access rather than stored.
     */
    private val font: class_327 get() = class_310.method_1551().field_1772

    /**
     * Any kind other than face, hair or mouth reads as "", which is why the clothing tab never
     * gets a check mark.
     */
    private fun chosenOf(kind: String) = when (kind) { "face" -> chosenFace; "hair" -> chosenHair; "mouth" -> chosenMouth; else -> "" }
    private fun pendingOf(kind: String) = when (kind) { "face" -> pendingFace; "hair" -> pendingHair; "mouth" -> pendingMouth; else -> "" }
    /**
     * Unknown kinds are silently ignored by both setters.
     */
    private fun setChosen(kind: String, v: String) { when (kind) { "face" -> chosenFace = v; "hair" -> chosenHair = v; "mouth" -> chosenMouth = v } }
    private fun setPendingSel(kind: String, v: String) { when (kind) { "face" -> pendingFace = v; "hair" -> pendingHair = v; "mouth" -> pendingMouth = v } }
    /**
     * Anything that is not hair or mouth, including a blank kind, maps to the face key and verb.
     */
    private fun previewKey(kind: String) = if (kind == "hair") "hair" else if (kind == "mouth") "mouth" else "face"
    private fun setVerb(kind: String) = if (kind == "hair") "appearance.sethair" else if (kind == "mouth") "appearance.setmouth" else "appearance.setface"

    /**
     * Resets scroll, filters, the buy popup and rotation, but keeps confirmed and pending picks
     * and the init flags, so unconfirmed previews survive switching tabs; an unknown sec falls
     * back to the first tab.
     */
    fun open(sec: String) { section = if (sec in sections) sec else sections.first(); scroll = 0; filterGroup = ""; clothGroup = null; showBuyPopup = false; lastWornRef = null; previewAngle = 0f; requestData() }

    private fun requestData() {
        // The last list is dropped, so drawPicker's first-frame setup waits for the reply's current
        // design instead of taking a preview left in appearanceCurrent.
        if (section != "clothing") PhoneData.appearanceList = null
        // Each picker section clears the mannequin, asks for a preview (the creator sends all
        // parts chosen so far, otherwise the unchanged current look) and then requests its option
        // list.
        when (section) {
            // Reset the cached preview mannequin so a stale face/hair/clothing never shows.
            "face" -> { PreviewMannequin.reset(); if (createMode) refreshCreatorMannequin() else requestBasePreview(); PhoneNet.send("{\"t\":\"appearance.face\"}") }
            "hair" -> { PreviewMannequin.reset(); if (createMode) refreshCreatorMannequin() else requestBasePreview(); PhoneNet.send("{\"t\":\"appearance.hair\"}") }
            "mouth" -> { PreviewMannequin.reset(); if (createMode) refreshCreatorMannequin() else requestBasePreview(); PhoneNet.send("{\"t\":\"appearance.mouth\"}") }
            // Clothing needs the catalogue + current wear.
            "clothing" -> { PreviewMannequin.reset(); PhoneNet.send("{\"t\":\"wardrobe.shop\"}") }
        }
        // The creator always needs gender data for its toggle, even if it never opens clothing, so
        // wardrobe.shop is requested once here.
        if (createMode && !genderRequested) { PhoneNet.send("{\"t\":\"wardrobe.shop\"}"); genderRequested = true }
    }

    // Preview of the current look without any override.
    private fun requestBasePreview() {
        // Carries no override fields, so the reply is the character as currently saved; the new
        // seq supersedes any preview still in flight.
        previewSeq++; previewRequestedAt = System.currentTimeMillis()
        val json = JsonObject()
        json.addProperty("t", "wardrobe.preview")
        json.addProperty("seq", previewSeq)
        PhoneNet.send(json.toString())
    }

    /**
     * Mouth is not required because sendFinalize falls back to "standard" when it is blank.
     */
    fun canCreate(): Boolean = chosenFace.isNotBlank() && chosenHair.isNotBlank()

    /**
     * One wheel step (dir 1) moves 22 pixels in clothing or 3 rows in the pickers; negative or
     * too-large values are clamped on the next draw.
     */
    fun scroll(dir: Int) { scroll -= dir * if (section == "clothing") 22 else 3 }

    private fun sectionLabel(s: String) = when (s) { "face" -> "Gesicht"; "hair" -> "Frisur"; "mouth" -> "Mund"; else -> "Kleidung" }

    /**
     * Both draws and registers click areas on every call; top moves down past the tabs and gender
     * row so the section body starts below them.
     */
    fun render(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mouseX: Int, mouseY: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        var top = y0
        // Section tabs.
        if (sections.size > 1) {
            // With three sections on a 180 px wide panel, each tab is 60 px wide, and the 2 px
            // insets leave small gaps between them.
            val tw = (x1 - x0) / sections.size
            sections.forEachIndexed { i, s ->
                val tx = x0 + i * tw
                val on = s == section
                // The check mark follows the confirmed value, so a look that is only previewed
                // does not mark its tab done.
                val done = chosenOf(s).isNotBlank()
                roundRect(g, tx + 2, top, tx + tw - 2, top + 20, if (on) blue else 0x22FFFFFF, 5)
                val mark = if (done) "  ✓" else ""
                text(g, tx + tw / 2, top + 6, sectionLabel(s) + mark, if (on) cInk else if (done) 0xFF9FE8B0.toInt() else cMut, 0.85f, 1)
                // Clicking the active tab does nothing, so its scroll position and filters are not
                // reset.
                reg(tx, top, tx + tw, top + 20) { if (section != s) open(s) }
            }
            // 20 px tab height plus a 6 px gap.
            top += 26
        }
        // Gender toggle (creator only).
        if (createMode) top = drawGender(g, x0, top, x1, mouseX, mouseY, reg)
        // Keep room for the create button at the bottom.
        val contentBottom = if (createMode) y1 - 28 else y1

        if (section == "clothing") drawClothing(g, x0, top, x1, contentBottom, mouseX, mouseY, reg)
        else drawPicker(g, x0, top, x1, contentBottom, mouseX, mouseY, reg)

        if (createMode) drawCreateButton(g, x0, y1 - 24, x1, y1, mouseX, mouseY, reg)

        // A status message stays visible for 3000 ms after wardrobeMsgAt; in the creator it is
        // raised above the create button.
        if (PhoneData.wardrobeMsg.isNotEmpty() && System.currentTimeMillis() - PhoneData.wardrobeMsgAt < 3000) {
            text(g, (x0 + x1) / 2, if (createMode) y1 - 34 else y1 - 12, PhoneData.wardrobeMsg, 0xFFFFD166.toInt(), 0.8f, 1)
        }
        // Confirmation dialog before the character is created.
        if (createMode && confirmCreate) drawConfirmCreate(g, x0, y0, x1, y1, mouseX, mouseY, reg)
    }

    // --- Male / Female toggle ------------------------------------------------
    private fun drawGender(g: class_332, x0: Int, y0: Int, x1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit): Int {
        // The ids are sent to the server as they are and compared with PhoneData.wardrobeGender
        // ignoring case.
        val opts = listOf("male" to "♂ Männlich", "female" to "♀ Weiblich")
        val w = (x1 - x0) / 2
        opts.forEachIndexed { i, (id, label) ->
            val gx = x0 + i * w
            val on = PhoneData.wardrobeGender.equals(id, ignoreCase = true)
            roundRect(g, gx + 2, y0, gx + w - 2, y0 + 18, if (on) 0xFF2B6BD6.toInt() else 0x1EFFFFFF, 5)
            if (on) g.method_25294(gx + 2, y0, gx + 6, y0 + 18, blue)
            text(g, gx + w / 2, y0 + 5, label, if (on) cInk else cMut, 0.8f, 1)
            // Only the inactive option reacts; the local gender is switched at once, before any
            // reply, so the toggle and clothing filter update on the same click.
            reg(gx, y0, gx + w, y0 + 18) {
                if (!on) {
                    Sfx.tap(); PhoneData.wardrobeGender = id
                    PhoneNet.send("""{"t":"appearance.setgender","g":"$id"}""")
                    if (createMode) requestBasePreview() // re-render only on gender change (not on tab visit)
                }
            }
        }
        // 18 px toggle plus a 6 px gap; render continues layout from the returned y.
        return y0 + 24
    }

    // --- Gesicht / Frisur: Inventar-Layout — Vorschau LINKS, Wahl RECHTS ----
    private fun drawPicker(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        val kind = section
        val isMouth = kind == "mouth"
        // Vorschau LINKS (wie die Kleidungs-Vorschau: oben 3D, unten Drehen).
        val pvW = ((x1 - x0) * 0.32f).toInt().coerceIn(64, 150)
        drawPreviewInventory(g, x0, y0, x0 + pvW, y1, mx, my, reg)
        // From here on x0/x1 name the options column: 12 px right of the preview and 6 px short of
        // the right edge, which leaves room for the scrollbar drawn at x1+1..x1+3.
        val x0 = x0 + 12 + pvW
        val x1 = x1 - 6
        val y0 = y0
        val y1 = y1
        // Serverliste; für den Mund gibt es ein lokales Fallback, solange die Liste leer ist.
        val serverOpts = PhoneData.appearanceList?.takeIf { it.first == kind }?.second ?: emptyList()
        // The list only counts when its kind matches this section, so a list left over from
        // another section is never shown.
        val opts = if (isMouth && serverOpts.isEmpty()) MOUTH_FALLBACK else serverOpts
        val cur = PhoneData.appearanceCurrent
        // Live-Auswahl startet beim aktuellen Design (ohne Auto-Confirm).
        if (!createMode && PhoneData.appearanceList?.first == kind) when (kind) { "face" -> if (!initFace) { chosenFace = cur; initFace = true }; "hair" -> if (!initHair) { chosenHair = cur; initHair = true }; "mouth" -> if (!initMouth) { chosenMouth = cur; initMouth = true } }
        // In the creator the current mouth is taken over only if it is one of the offered options;
        // the init flag is set either way.
        if (createMode && isMouth && !initMouth && PhoneData.appearanceList?.first == kind && opts.isNotEmpty()) { if (opts.any { it.id == cur }) chosenMouth = cur; initMouth = true }
        // The mouth can never be confirmed as empty; it falls back to "standard".
        if (isMouth && chosenMouth.isEmpty()) chosenMouth = "standard"
        val chosen = chosenOf(kind)
        val pending = pendingOf(kind)

        // Face: pending holds base while editing; once changed it's a faceID with layer suffixes.
        val isFace = kind == "face"
        // The face being edited is the pending one, or the confirmed one while nothing is pending.
        val faceActive = if (isFace) pending.ifEmpty { chosen } else ""
        val (faceBase, faceFlags) = if (isFace) faceParse(faceActive) else Pair("", booleanArrayOf(false, false, false))
        // Layer chips only react once a real base is selected; an empty id or "none" leaves them
        // greyed out.
        val faceReady = isFace && faceBase.isNotEmpty() && faceBase != "none"
        // While no options exist, only the loading text is drawn and the method returns, so the
        // confirm bar is skipped too.
        if (opts.isEmpty()) { text(g, (x0 + x1) / 2, y0 + 24, "Lädt…", cMut, 0.9f, 1); return }

        val labelH = 9; val rowH = 16
        // Hair/face: filter by group. Mouth has no groups — one plain grid.
        val groups = if (isMouth) listOf("") else opts.map { groupOf(it.id, kind) }.distinct()
        // When the filter is empty or no longer exists, it goes to the group of the current design
        // if that group is offered, otherwise to the first group.
        if (filterGroup.isEmpty() || filterGroup !in groups) filterGroup = groups.first().let { if (it in groups) (groupOf(cur, kind).let { s -> if (s in groups) s else groups.first() }) else groups.first() }
        var chx = x0; var chy = y0
        if (!isMouth) for (grp in groups) {
            // Chip width is the label width at 0.72 scale plus 10 px padding; a chip that would
            // pass x1 wraps to a new row 15 px lower.
            val lbl = groupLabel(grp, kind); val esw = (font.method_1727(lbl) * 0.72f).toInt() + 10
            if (chx + esw > x1) { chx = x0; chy += 15 }
            val on = grp == filterGroup
            roundRect(g, chx, chy, chx + esw, chy + 13, if (on) blue else 0x22FFFFFF, 4)
            text(g, chx + esw / 2, chy + 3, lbl, if (on) cInk else cMut, 0.72f, 1)
            // Changing the group resets scroll because the filtered list now has a different
            // length.
            reg(chx, chy, chx + esw, chy + 13) { filterGroup = grp; scroll = 0 }
            chx += esw + 4
        }
        if (isFace) {
            // Layer toggles for the selected face.
            chy += 16
            val chipLabels = listOf("Große Augen", "Glanz", "Wimpern")
            var cx = x0
            for (i in 0 until 3) {
                val on = faceFlags[i]
                val cw = (font.method_1727(chipLabels[i]) * 0.72f).toInt() + 16
                if (cx + cw > x1) { cx = x0; chy += 15 }
                val col = if (!faceReady) 0x14FFFFFF else if (on) 0xFF248A3D.toInt() else 0x22FFFFFF
                roundRect(g, cx, chy, cx + cw, chy + 13, col, 4)
                text(g, cx + cw / 2, chy + 3, (if (on) "☑ " else "☐ ") + chipLabels[i], if (!faceReady) cMut else cInk, 0.72f, 1)
                if (faceReady) reg(cx, chy, cx + cw, chy + 13) {
                    // Copies the flags so this frame's faceFlags stay as they were, flips one
                    // layer and previews the new id; base "a" with flags [true,false,true] becomes
                    // "a_gross_wimpern".
                    val nf = faceFlags.copyOf(); nf[i] = !nf[i]
                    Sfx.tap(); preview(faceCompose(faceBase, nf), kind)
                }
                cx += cw + 4
            }
        }
        // The grid reaches down to the [Bestätigen] bar.
        val btnH = 20
        // The creator has no confirm bar, so its grid reaches almost to the bottom edge.
        val gridBottom = if (createMode) y1 - 2 else y1 - btnH - 4

        // The mouth has no chips, so its content starts at chy; other kinds skip the 17 px chip
        // row.
        var y = if (isMouth) chy else chy + 17
        if (isMouth) {
            val hint = if (createMode) "Klick wählt aus — sichtbar an der Figur links." else "Vorschau an der Figur links — mit Bestätigen übernehmen."
            text(g, x0, y + 2, hint, cMut, 0.7f, 0); y += 14
        }
        // "None" row (not in the creator): hair = bald, face = default look.
        if (!createMode && !isMouth) {
            // The none row counts as confirmed when chosen is empty and as previewed when pending
            // is "none"; confirmed wins the highlight.
            val isPend = pending == "none"; val isConf = chosen.isEmpty()
            val hov = mx in x0..x1 && my in y..(y + rowH - 1)
            if (isConf) g.method_25294(x0, y, x1, y + rowH - 1, 0x2634C759)
            else if (isPend) g.method_25294(x0, y, x1, y + rowH - 1, 0x260A84FF)
            else if (hov) g.method_25294(x0, y, x1, y + rowH - 1, 0x22FF6961)
            val tag = if (isConf) "  ✓" else if (isPend) "  • Vorschau" else ""
            val noneName = if (kind == "hair") "— Glatze (keine Frisur) —" else "— Standard-Gesicht —"
            text(g, x0 + 6, y + 4, noneName + tag, 0xFFFF9F9F.toInt(), 0.76f, 0)
            // Clicking it previews "none", which confirmPreview later turns into an empty
            // confirmed value.
            reg(x0, y, x1, y + rowH - 1) { preview("none", kind) }
            y += rowH
        }
        // Tile grid: square cells filling the column (responsive columns).
        val filtered = opts.filter { groupOf(it.id, kind) == filterGroup }
        val ly = y + 2; val ih = 42
        val gap = 4
        // A 200 px column gives (200+4)/46 = 4 columns (clamped to 3..7), and each cell is then
        // (200-12)/4 = 47 px wide.
        val cols = (((x1 - x0) + gap) / (ih + gap)).coerceIn(3, 7)
        val iw = (((x1 - x0) - gap * (cols - 1)) / cols).coerceAtLeast(18)
        val cellH = iw + labelH
        // Rounded-up row count; for example 9 options in 4 columns need 3 rows.
        val rows = (filtered.size + cols - 1) / cols
        // How many whole rows fit between the grid top and gridBottom, at least 1, so maxScroll is
        // the number of hidden rows.
        val perRows = (((gridBottom - ly) + gap) / (cellH + gap)).coerceAtLeast(1)
        val maxScroll = (rows - perRows).coerceAtLeast(0)
        scroll = scroll.coerceIn(0, maxScroll)
        // Source texture size per kind.
        val src = if (kind == "hair") 48 else if (kind == "mouth") 64 else 44
        for (idx in filtered.indices) {
            // r is relative to the scrolled window, so rows above it or past perRows are skipped
            // without drawing or registering.
            val r = idx / cols - scroll; val c = idx % cols
            if (r < 0 || r >= perRows) continue
            val o = filtered[idx]
            // Faces match on their base id, so any combination of layers on the same base marks
            // that tile.
            val isConf = if (isFace) chosen.isNotEmpty() && faceBaseOf(chosen) == o.id else o.id == chosen && chosen.isNotEmpty()
            val isPend = if (isFace) pending.isNotEmpty() && faceBaseOf(pending) == o.id else o.id == pending
            val tx = x0 + c * (iw + gap); val ty = ly + r * (cellH + gap)
            val hov = mx in tx..(tx + iw) && my in ty..(ty + cellH)
            val bg = if (isConf) 0xFF15361F.toInt() else if (isPend) 0xFF152436.toInt() else 0xFF11151C.toInt()
            roundRect(g, tx, ty, tx + iw, ty + iw, bg, 4)
            val kRes = class_2960.method_60655("mrp_phone", "textures/gui/$kind/${o.id}.png")
            // Any Throwable from drawing the texture is caught and ignored, so one failing tile
            // does not stop the rest of the grid.
            try { g.method_25302(class_10799.field_56883, kRes, tx + 2, ty + 2, 0f, 0f, iw - 4, iw - 4, src, src, src, src) } catch (_: Throwable) {}
            if (isConf) { roundBorder(g, tx, ty, tx + iw, ty + iw, green); text(g, tx + iw - 3, ty + 2, "✓", green, 0.7f, 2) }
            else if (isPend) { roundBorder(g, tx, ty, tx + iw, ty + iw, blue); text(g, tx + iw - 3, ty + 2, "•", blue, 0.9f, 2) }
            else if (hov) { roundBorder(g, tx, ty, tx + iw, ty + iw, 0x66FFFFFF) }
            val nm = optionLabel(o, kind)
            text(g, tx + iw / 2, ty + iw + 1, fit(nm, iw), if (isConf) 0xFF9FE8B0.toInt() else if (isPend) 0xFF9FC7FF.toInt() else cMut, 0.62f, 1)
            // A face tile keeps the current layer flags and applies them to the clicked base;
            // other kinds preview the plain id.
            reg(tx, ty, tx + iw, ty + iw + labelH) { preview(if (isFace) faceCompose(o.id, faceFlags) else o.id, kind) }
        }
        if (maxScroll > 0) { // scrollbar
            // Thumb height scales with the visible share: a 120 px track with 3 of 6 rows visible
            // gives a 60 px thumb, and thumbY moves over the remaining 60 px as scroll goes from 0
            // to maxScroll.
            val track = gridBottom - ly; val th = (track * perRows / rows).coerceAtLeast(10)
            val thumbY = ly + (track - th) * scroll / maxScroll
            g.method_25294(x1 + 1, ly, x1 + 3, gridBottom, 0x33FFFFFF); g.method_25294(x1 + 1, thumbY, x1 + 3, thumbY + th, 0xFF7FD3FF.toInt())
        }

        // Persistent [Bestätigen] bar anchored at the bottom: speichert die aktuelle
        // Vorschau als Charakter-Design.
        if (!createMode) drawConfirmButton(g, x0, y1 - btnH, x1, y1, kind, chosen, pending, mx, my, reg)
    }

    // Button below the picker: confirms the previewed look as the character design.
    private fun drawConfirmButton(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, kind: String, chosen: String, pending: String, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        // "none" confirms as an empty value, so a pending "none" while chosen is already "" is not
        // counted as a change.
        val confVal = if (pending == "none") "" else pending
        // Dirty needs a pending value that differs from the confirmed one; with nothing pending
        // the button reads "Bestätigt" and has no click area.
        val dirty = pending.isNotEmpty() && confVal != chosen
        // The button takes half the column, clamped to 96..170 px, and the preview label fills the
        // space to its left.
        val bw = ((x1 - x0) * 0.5f).toInt().coerceIn(96, 170)
        val bx0 = x1 - bw
        if (dirty) {
            // Mouth labels come from the server names; other kinds take the color part of the id.
            val nm = if (pending == "none") (if (kind == "hair") "Glatze" else "Standard") else optionLabel(pending, kind)
            text(g, x0 + 2, y0 + 7, fit("Vorschau: $nm", bx0 - x0 - 8), 0xFF9FC7FF.toInt(), 0.72f, 0)
        }
        val hov = dirty && mx in bx0..x1 && my in y0..y1
        val col = if (!dirty) 0x22FFFFFF else if (hov) 0xFF3BD07A.toInt() else 0xFF248A3D.toInt()
        roundRect(g, bx0, y0, x1, y1, col, 6)
        text(g, (bx0 + x1) / 2, y0 + (y1 - y0) / 2 - 3, if (dirty) "✓ Bestätigen" else "Bestätigt", if (dirty) cInk else cMut, 0.82f, 1)
        if (dirty) reg(bx0, y0, x1, y1) { confirmPreview(kind) }
    }
    /**
     * Draws four 1 px edges and leaves out the corner pixels, matching the cut corners of
     * roundRect.
     */
    private fun roundBorder(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int) {
        g.method_25294(x0 + 1, y0, x1 - 1, y0 + 1, c); g.method_25294(x0 + 1, y1 - 1, x1 - 1, y1, c)
        g.method_25294(x0, y0 + 1, x0 + 1, y1 - 1, c); g.method_25294(x1 - 1, y0 + 1, x1, y1 - 1, c)
    }

    // Player clicks a look: the creator applies it right away; otherwise it is only a live
    // preview (pending ring) until [Bestätigen].
    private fun preview(id: String, kind: String) {
        Sfx.tap()
        setPendingSel(kind, id)
        // The shared current design is updated on the client at once, with "none" stored as empty.
        PhoneData.appearanceCurrent = if (id == "none") "" else id
        // The creator has no confirm step: the pick becomes chosen, is sent with the set verb and
        // the mannequin is rebuilt from all chosen parts.
        if (createMode) {
            setChosen(kind, id)
            val json = JsonObject()
            json.addProperty("t", setVerb(kind))
            json.addProperty("id", id)
            PhoneNet.send(json.toString())
            refreshCreatorMannequin()
        } else {
            // Preview request with this kind's live pending value.
            previewSeq++; previewRequestedAt = System.currentTimeMillis()
            val json = JsonObject()
            json.addProperty("t", "wardrobe.preview")
            json.addProperty("seq", previewSeq)
            json.addProperty(previewKey(kind), id)
            PhoneNet.send(json.toString())
        }
    }

    // Creator preview with every part chosen so far.
    private fun refreshCreatorMannequin() {
        // Parts that are still blank are left out of the request rather than sent as empty
        // strings.
        previewSeq++; previewRequestedAt = System.currentTimeMillis()
        val json = JsonObject()
        json.addProperty("t", "wardrobe.preview")
        json.addProperty("seq", previewSeq)
        if (chosenHair.isNotBlank()) json.addProperty("hair", chosenHair)
        if (chosenFace.isNotBlank()) json.addProperty("face", chosenFace)
        if (chosenMouth.isNotBlank()) json.addProperty("mouth", chosenMouth)
        PhoneNet.send(json.toString())
    }

    // [Bestätigen]: the preview becomes permanent.
    private fun confirmPreview(kind: String) {
        Sfx.confirm()
        // Returns without effect when nothing is pending.
        val p = pendingOf(kind)
        if (p.isEmpty()) return
        val v = if (p == "none") "" else p
        // Clearing pending makes drawPicker fall back to chosen, so the confirm button goes back
        // to its idle state.
        setChosen(kind, v); setPendingSel(kind, "")
        if (!createMode) {
            val json = JsonObject()
            json.addProperty("t", setVerb(kind))
            // Sends the raw pending value, so the server receives "none" while the local confirmed
            // value is "".
            json.addProperty("id", p)
            PhoneNet.send(json.toString())
        }
        PhoneData.wardrobeMsg = if (kind == "hair") "Frisur bestätigt" else if (kind == "mouth") "Mund bestätigt" else "Gesicht bestätigt"
        PhoneData.wardrobeMsgAt = System.currentTimeMillis()
    }

    // --- Helpers: group / labels (faces, hair, mouth) ------------------------
    private fun groupOf(id: String, kind: String) = when {
        // Empty ids and every mouth option fall into the single "" group.
        id.isEmpty() || kind == "mouth" -> ""
        // Hair groups are the text before the first underscore: "long_blond" gives "long", and an
        // id without "_" is its own group.
        kind == "hair" -> id.substringBefore("_")
        else -> faceBaseOf(id).substringAfter("_", "").ifEmpty { "normal" } // no suffix → group "normal"
    }
    // faceID = base + appended layer suffixes "_gross" (big eyes), "_glanz" (sparkle),
    // "_wimpern" (lashes). Parsed back-to-front.
    private fun faceBaseOf(id: String) = id.removeSuffix("_wimpern").removeSuffix("_glanz").removeSuffix("_gross")
    // → base, [big, sparkle, lashes]
    private fun faceParse(id: String): Pair<String, BooleanArray> {
        // Strips suffixes from the end in the reverse of faceCompose's order: "a_gross_glanz"
        // gives base "a" with flags [true, true, false].
        var b = id; val f = booleanArrayOf(false, false, false)
        if (b.endsWith("_wimpern")) { f[2] = true; b = b.removeSuffix("_wimpern") }
        if (b.endsWith("_glanz")) { f[1] = true; b = b.removeSuffix("_glanz") }
        if (b.endsWith("_gross")) { f[0] = true; b = b.removeSuffix("_gross") }
        return b to f
    }
    // Appends the layer suffixes in fixed order: gross, glanz, wimpern.
    private fun faceCompose(base: String, f: BooleanArray) =
        base + (if (f[0]) "_gross" else "") + (if (f[1]) "_glanz" else "") + (if (f[2]) "_wimpern" else "")
    /**
     * Hair groups are just capitalized; face groups map the known depth keys to labels and show
     * unknown keys unchanged.
     */
    private fun groupLabel(gp: String, kind: String): String = if (kind == "hair") gp.replaceFirstChar { it.uppercase() } else when (gp) {
        "normal" -> "Normal"; "hoch" -> "Hoch"; "tief" -> "Tief"; "tiefer" -> "Tiefer"; "tiefst" -> "Am tiefsten"; else -> gp
    }
    private fun colorLabel(id: String, kind: String): String {
        // Hair shows the part after the first underscore ("long_blond" gives "Blond"), faces the
        // part before it ("rund_hoch" gives "Rund"); without an underscore the whole id is used.
        val c = if (kind == "hair") id.substringAfter("_") else id.substringBefore("_"); return c.replaceFirstChar { it.uppercase() }
    }
    // Mouth options show their server name.
    private fun optionLabel(o: PhoneData.AppearanceOption, kind: String): String =
        if (kind == "mouth") o.name.ifBlank { o.id.replaceFirstChar { it.uppercase() } } else colorLabel(o.id, kind)

    // Display label for an option id.
    private fun optionLabel(id: String, kind: String): String {
        // Mouth labels are looked up in the current server list by id; if the list is missing or
        // of another kind, the capitalized id is shown.
        if (kind != "mouth") return colorLabel(id, kind)
        return PhoneData.appearanceList?.takeIf { it.first == kind }?.second?.firstOrNull { it.id == id }
            ?.let { optionLabel(it, kind) } ?: id.replaceFirstChar { it.uppercase() }
    }

    // --- Kleidung: zwei-spaltiges Inventar — Vorschau LINKS, Rasterfenster RECHTS ---
    private fun drawClothing(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        // Must run before anything reads pendingWorn, so a new worn state from the server resets
        // the live outfit first.
        syncPending()
        // Während des Kaufdialogs keine Hintergrund-Klicks durchlassen.
        val regB: (Int, Int, Int, Int, () -> Unit) -> Unit = if (showBuyPopup) { _, _, _, _, _ -> } else reg
        // Balance (ganz oben).
        text(g, x1 - 6, y0 + 1, "$ ${PhoneData.wardrobeBal}   ◆ ${PhoneData.wardrobeCoins}", 0xFF9FE8DC.toInt(), 0.8f, 2)
        // Vorschau LINKS, Drehen direkt darunter.
        val pvW = ((x1 - x0) * 0.30f).toInt().coerceIn(64, 150)
        // The preview gets the blocked click callback too, so its rotate buttons stop working
        // while the buy popup is open.
        drawPreviewClothing(g, x0, y0 + 14, x0 + pvW, y1, mx, my, regB)
        val lx0 = x0 + 12 + pvW; val lx1 = x1 - 6

        // Category tabs.
        val tabY = y0 + 14
        // Tabs split the list column evenly; any leftover pixels stay at the right end.
        val tw = (lx1 - lx0) / cats.size
        cats.forEachIndexed { i, (_, label) ->
            val tx = lx0 + i * tw; val on = i == clothTab
            val hov = mx in (tx + 1)..(tx + tw - 1) && my in tabY..(tabY + 15)
            slotTile(g, tx + 1, tabY, tx + tw - 1, tabY + 15, if (on) blue else if (hov) 0x553DA9FC else 0)
            text(g, tx + tw / 2, tabY + 4, label, if (on) cInk else cMut, 0.72f, 1)
            // Switching tab closes any open color strip and resets scroll, but keeps accSub, so
            // the accessory sub-tab is remembered.
            regB(tx, tabY, tx + tw, tabY + 15) { if (clothTab != i) { clothTab = i; clothGroup = null; scroll = 0 } }
        }
        // Accessories: second row picks the SLOT sub-category (Mask/Cap/…).
        val (topKey, _) = cats[clothTab]
        val isAcc = topKey == "acc"
        // For example, accessories with sub-tab "hut" list category "accessoire" of type "hut" and
        // wear slot "hut"; "maske" lists category "maske" with no type filter; top tab "hose" uses
        // "hose" for both.
        val catKey = if (isAcc) (if (accSub == "maske") "maske" else "accessoire") else topKey
        val accType = if (isAcc && accSub != "maske") accSub else ""
        // Wearing slot is keyed by the sub-category so each accessory slot dresses independently.
        val wearKey = if (isAcc && accSub != "maske") accSub else catKey
        // Assigned once in each branch below: the sub-tab row pushes the grid further down.
        val gridTop: Int
        if (isAcc) {
            val sy = tabY + 17
            val stw = (lx1 - lx0) / accSubs.size
            accSubs.forEachIndexed { i, (skey, slabel) ->
                val sx = lx0 + i * stw; val son = skey == accSub
                val shov = mx in (sx + 1)..(sx + stw - 1) && my in sy..(sy + 13)
                slotTile(g, sx + 1, sy, sx + stw - 1, sy + 13, if (son) blue else if (shov) 0x553DA9FC else 0)
                text(g, sx + stw / 2, sy + 3, slabel, if (son) cInk else cMut, 0.62f, 1)
                regB(sx, sy, sx + stw, sy + 13) { if (accSub != skey) { accSub = skey; clothGroup = null; scroll = 0 } }
            }
            gridTop = sy + 17
        } else {
            gridTop = tabY + 19
        }
        val gender = PhoneData.wardrobeGender
        // Items of the other gender are still listed when already owned.
        val items = PhoneData.wardrobeItems.filter {
            it.category.equals(catKey, true) &&
                (accType.isEmpty() || it.type.equals(accType, true)) &&
                (it.gender.equals("unisex", true) || it.gender.equals(gender, true) || it.owned)
        }
        // Der Kauf-Button wird auch im Leer-Zustand gezeichnet.
        if (items.isEmpty()) {
            // With no items only the message, the confirm bar and the popup are drawn, so a
            // changed outfit can still be confirmed from an empty tab.
            text(g, (lx0 + lx1) / 2, y0 + 60, "Keine Teile in dieser Kategorie", cMut, 0.8f, 1)
            drawClothConfirm(g, lx0, y1 - 20, lx1, y1, mx, my, regB)
            if (showBuyPopup) drawBuyPopup(g, x0, y0, x1, y1, mx, my, reg)
            return
        }
        // Die Liste reicht bis über den Kauf-Button.
        val btnH = 20
        // The grid stops 4 px above the 20 px confirm bar.
        val gridBot = y1 - btnH - 4

        // The live item id for this tab's wear slot; null means the slot is empty.
        val sel = pendingWorn[wearKey]
        // One cell per group key; a multi-color group opens a swatch strip below its row.
        val groups = LinkedHashMap<String, MutableList<PhoneData.WardrobeItem>>()
        // LinkedHashMap keeps groups in the order their first item appears in the catalogue, so
        // cells do not jump between frames.
        items.forEach { groups.getOrPut(it.groupKey) { mutableListOf() }.add(it) }
        val entries = groups.entries.toList()
        // Cell 0 is the "Nichts" cell, so group entry i sits in cell i + 1.
        val cellCount = 1 + entries.size
        val gap = 4; val labelH = 9
        // The same column rule as the picker grid, aiming for roughly 42 px cells, clamped to 3..7
        // columns.
        val cols = (((lx1 - lx0) + gap) / (42 + gap)).coerceIn(3, 7)
        val cellW = (((lx1 - lx0) - gap * (cols - 1)) / cols).coerceAtLeast(18)
        val cellH = cellW + labelH

        // Only one group's color strip is open at a time.
        val openKey = clothGroup
        // Cell index of the open group (entry index + 1), or -1 when no group is open or its key
        // no longer exists in this tab.
        val openEntryIdx = if (openKey != null) entries.indexOfFirst { it.key == openKey }.takeIf { it >= 0 }?.plus(1) ?: -1 else -1
        val openList = if (openEntryIdx >= 1) entries[openEntryIdx - 1].value else emptyList()
        // A strip only opens for groups with more than one color; with 4 columns, entry 4 sits in
        // cell 5 and opens its strip below row 1.
        val openRow = if (openEntryIdx >= 1 && openList.size > 1) openEntryIdx / cols else -1
        val swSize = 15; val swGap = 4
        // Swatches per strip row; a 200 px column gives (200-12+4)/19 = 10.
        val swPad = 6; val swCols = (((lx1 - lx0) - swPad * 2 + swGap) / (swSize + swGap)).coerceAtLeast(1)
        val stripRows = if (openRow >= 0) (openList.size + swCols - 1) / swCols else 0
        // Example: 12 colors at 10 per row need 2 rows, so 15 + 2*19 + 3 = 56 px.
        val stripH = if (openRow >= 0) 15 + stripRows * (swSize + swGap) + 3 else 0   // label + swatches + gap

        val rows = (cellCount + cols - 1) / cols
        // Total list height in pixels, which is why scroll counts pixels in this section.
        val totalH = rows * (cellH + gap) + (if (openRow >= 0) stripH + gap else 0)
        val viewH = gridBot - gridTop
        val maxScroll = (totalH - viewH).coerceAtLeast(0)
        scroll = scroll.coerceIn(0, maxScroll)
        // All child content is vertically clipped to the list viewport.
        val regG: (Int, Int, Int, Int, () -> Unit) -> Unit = { ax, ay0, ax1, ay1, a ->
            val cy0 = ay0.coerceAtLeast(gridTop); val cy1 = ay1.coerceAtMost(gridBot)
            if (cy1 > cy0) regB(ax, cy0, ax1, cy1, a)
        }

        // Rows after the open row are pushed down by the strip height plus one gap; the open row
        // itself does not move.
        fun rowY0(r: Int) = gridTop - scroll + r * (cellH + gap) + (if (openRow >= 0 && r > openRow) stripH + gap else 0)

        // Starts clipping to the list viewport (4 px wider for the scrollbar); it must stay paired
        // with the call after the strip so later drawing is not clipped.
        g.method_44379(lx0, gridTop, lx1 + 4, gridBot)

        for (idx in 0 until cellCount) {
            val r = idx / cols; val c = idx % cols
            val tx = lx0 + c * (cellW + gap); val ty = rowY0(r)
            // Cells wholly above or below the viewport are neither drawn nor registered.
            if (ty + cellH < gridTop || ty > gridBot) continue   // skip fully-offscreen
            // Hover only counts when the whole tile square is inside the viewport.
            val hov = mx in tx..(tx + cellW) && my in ty..(ty + cellW) && ty >= gridTop && ty + cellW <= gridBot
            if (idx == 0) {
                // Cell 0: "Nichts" (remove; also closes any open strip).
                slotTile(g, tx, ty, tx + cellW, ty + cellW, if (sel == null) green else if (hov) blue else 0)
                text(g, tx + cellW / 2, ty + cellW / 2 - 6, "∅", cMut, 1.4f, 1)
                text(g, tx + cellW / 2, ty + cellW + 1, "Nichts", cMut, 0.62f, 1)
                // Empties this wear slot and closes the strip; other slots are left alone.
                regG(tx, ty, tx + cellW, ty + cellW + labelH) { clothGroup = null; setPending(wearKey, null) }
                continue
            }
            val (gName, list) = entries[idx - 1]
            // The tile shows the selected color when it belongs to this group, otherwise the first
            // item.
            val repItem = list.firstOrNull { it.id == sel } ?: list.first()
            val tag = list.any { it.id == sel }
            val gOpen = gName == clothGroup
            slotTile(g, tx, ty, tx + cellW, ty + cellW, if (tag) green else if (gOpen || hov) blue else 0)
            drawGarment(g, repItem, tx, ty, cellW)
            if (tag) text(g, tx + cellW - 3, ty + 2, "✓", green, 0.7f, 2)
            if (list.size > 1) text(g, tx + 3, ty + 2, "${list.size}", 0xFFBFD0E6.toInt(), 0.6f, 0)
            // A price is shown only when no color of the group is owned, using the first item's
            // price and currency.
            if (list.none { it.owned }) text(g, tx + cellW - 2, ty + cellW - 8, "${list.first().price}${curSym(list.first().currency)}", 0xFFFFD166.toInt(), 0.55f, 2)
            text(g, tx + cellW / 2, ty + cellW + 1, fit(groupLabelClothing(repItem), cellW), if (tag) 0xFF9FE8B0.toInt() else cMut, 0.62f, 1)
            // Opening a multi-color group also selects its current or first color; clicking the
            // open group again only closes it; single items go through pickPending, which also
            // handles taking them off.
            regG(tx, ty, tx + cellW, ty + cellW + labelH) {
                if (list.size > 1) {
                    // Opening a group selects its current (or first) color.
                    if (!gOpen) { clothGroup = gName; setPending(wearKey, (list.firstOrNull { it.id == sel } ?: list.first()).id) }
                    else { Sfx.tap(); clothGroup = null }
                } else pickPending(list.first(), wearKey)
            }
        }

        // Inline color strip: label + one swatch per color.
        if (openRow >= 0) {
            // The strip sits right below its row; only rows after it are shifted by rowY0.
            val sy0 = gridTop - scroll + (openRow + 1) * (cellH + gap)
            // The strip is skipped once it is wholly outside the viewport.
            if (sy0 + stripH >= gridTop && sy0 <= gridBot) {
                roundRect(g, lx0, sy0, lx1, sy0 + stripH, 0xFF0E141C.toInt(), 5)
                val main = openList.firstOrNull { it.id == sel } ?: openList.first()
                text(g, lx0 + swPad, sy0 + 3, fit(groupLabelClothing(main) + " · Farbe", (lx1 - lx0) - 12), cInk, 0.7f, 0)
                openList.forEachIndexed { si, it ->
                    val sqr = si / swCols; val sqc = si % swCols
                    val sx = lx0 + swPad + sqc * (swSize + swGap)
                    val sy = sy0 + 15 + sqr * (swSize + swGap)
                    val isColSel = sel == it.id
                    // The item's RGB is drawn fully opaque; color -1 draws a fixed grey instead.
                    val cCol = if (it.color != -1) 0xFF000000.toInt() or (it.color and 0xFFFFFF) else 0xFF888888.toInt()
                    roundRect(g, sx, sy, sx + swSize, sy + swSize, cCol, 3)
                    if (isColSel) roundBorder(g, sx - 1, sy - 1, sx + swSize + 1, sy + swSize + 1, green)
                    else if (it.owned) g.method_25294(sx + swSize - 5, sy + 1, sx + swSize - 1, sy + 3, 0xFF9FE8B0.toInt())
                    regG(sx, sy, sx + swSize, sy + swSize) { pickPending(it, wearKey) }
                }
            }
        }
        g.method_44380()
        if (maxScroll > 0) {
            // The thumb shrinks with the visible share: viewH 150 of totalH 300 gives a 75 px
            // thumb, at least 12 px.
            val th = (viewH * viewH / totalH).coerceAtLeast(12)
            val thumbY = gridTop + (viewH - th) * scroll / maxScroll
            g.method_25294(lx1 + 1, gridTop, lx1 + 3, gridBot, 0x33FFFFFF)
            g.method_25294(lx1 + 1, thumbY, lx1 + 3, thumbY + th, 0xFF7FD3FF.toInt())
        }
        // Drawn after the clip ends so the bar is never cut off by the list viewport.
        drawClothConfirm(g, lx0, y1 - btnH, lx1, y1, mx, my, regB)

        // Kaufdialog über dem Panel.
        if (showBuyPopup) drawBuyPopup(g, x0, y0, x1, y1, mx, my, reg)
    }

    // Resets the live outfit whenever the server sends a new worn state.
    private fun syncPending() {
        val w = PhoneData.wardrobeWorn
        // A new worn map replaces every slot's live value, closes the buy popup and asks for a
        // fresh preview; while the map stays the same object, the player's edits survive across
        // frames.
        if (w !== lastWornRef) { lastWornRef = w; pendingWorn.clear(); wornSlots.forEach { pendingWorn[it] = w[it] }; showBuyPopup = false; requestPreview() }
    }

    // Tapping the item already in the slot takes it off.
    private fun pickPending(item: PhoneData.WardrobeItem, catKey: String) {
        val curSlot = pendingWorn[catKey]
        // Clicking the item already in this slot empties the slot; any other item replaces it.
        setPending(catKey, if (curSlot == item.id) null else item.id)
    }

    // Updates the live outfit; top/trousers and dress exclude each other.
    private fun setPending(catKey: String, id: Int?) {
        // Always requests a new preview, even when the value did not change.
        Sfx.tap()
        pendingWorn[catKey] = id
        // Only a non-null pick clears the clashing slots: choosing a dress empties top and
        // trousers, and choosing either of those empties the dress; emptying a slot touches
        // nothing else.
        if (id != null) when (catKey) {
            "oberteil" -> pendingWorn["kleid"] = null
            "hose"     -> pendingWorn["kleid"] = null
            "kleid"    -> { pendingWorn["oberteil"] = null; pendingWorn["hose"] = null }
        }
        requestPreview()
    }

    // Asks the server for a preview of the pending outfit.
    private fun requestPreview() {
        previewSeq++; previewRequestedAt = System.currentTimeMillis()
        // Every slot is written, with an explicit JSON null for empty ones, so the server sees the
        // full outfit rather than only the changes.
        val wo = JsonObject(); wornSlots.forEach { k -> val v = pendingWorn[k]; if (v == null) wo.add(k, JsonNull.INSTANCE) else wo.addProperty(k, v) }
        val json = JsonObject(); json.addProperty("t", "wardrobe.preview"); json.add("worn", wo); json.addProperty("seq", previewSeq)
        PhoneNet.send(json.toString())
    }

    // Pending outfit differs from what is worn / pending items that still have to be bought.
    private fun clothingDirty(): Boolean { val w = PhoneData.wardrobeWorn; return wornSlots.any { pendingWorn[it] != w[it] } }
    /**
     * Pending ids that are owned or not found in wardrobeItems are dropped, leaving only items
     * that still have to be bought.
     */
    private fun pendingUnowned(): List<PhoneData.WardrobeItem> = wornSlots.mapNotNull { pendingWorn[it] }.mapNotNull { id -> PhoneData.wardrobeItems.firstOrNull { it.id == id && !it.owned } }

    private fun sendCommit() {
        Sfx.confirm()
        // Same worn object as the preview request, sent as a commit; pendingWorn is not cleared
        // here, since syncPending resets it when a new worn map arrives.
        val wo = JsonObject(); wornSlots.forEach { k -> val v = pendingWorn[k]; if (v == null) wo.add(k, JsonNull.INSTANCE) else wo.addProperty(k, v) }
        val json = JsonObject(); json.addProperty("t", "wardrobe.commit"); json.add("worn", wo)
        PhoneNet.send(json.toString())
        showBuyPopup = false
    }

    // Confirm button at the bottom of the clothing list: dimmed while nothing changed;
    // with unowned items the click opens the buy popup, otherwise it commits directly.
    private fun drawClothConfirm(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, regB: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        val dirty = clothingDirty()
        val unowned = if (dirty) pendingUnowned() else emptyList()
        // Half the list width, clamped to 110..200 px; the hint text gets the rest on the left.
        val bw = ((x1 - x0) * 0.5f).toInt().coerceIn(110, 200)
        val bx0 = x1 - bw
        if (dirty && unowned.isNotEmpty()) {
            text(g, x0 + 2, y0 + 7, fit("Kauf nötig: ${sumLabel(unowned)}", bx0 - x0 - 8), 0xFFFFD166.toInt(), 0.7f, 0)
        } else if (!dirty) {
            text(g, x0 + 2, y0 + 7, "Anprobe = getragene Kleidung", cMut, 0.68f, 0)
        }
        val hov = dirty && mx in bx0..x1 && my in y0..y1
        val col = if (!dirty) 0x22FFFFFF else if (hov) 0xFF3BD07A.toInt() else 0xFF248A3D.toInt()
        roundRect(g, bx0, y0, x1, y1, col, 6)
        text(g, (bx0 + x1) / 2, y0 + (y1 - y0) / 2 - 3, if (dirty) "✓ Bestätigen" else "Getragen", if (dirty) cInk else cMut, 0.82f, 1)
        if (dirty) regB(bx0, y0, x1, y1) {
            // The unowned list is checked again at click time, so the popup opens only when
            // something really has to be bought.
            if (pendingUnowned().isNotEmpty()) { Sfx.tap(); showBuyPopup = true } else sendCommit()
        }
    }

    // Purchase confirmation popup.
    private fun drawBuyPopup(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        // Gets the unblocked click callback from drawClothing, so its buttons work while regB
        // ignores the background.
        g.method_25294(x0, y0, x1, y1, 0xC8000000.toInt())   // Dim
        val unowned = pendingUnowned()
        // The card is 72% of the width clamped to 190..320 px, 100 px tall and centered.
        val cw = ((x1 - x0) * 0.72f).toInt().coerceIn(190, 320); val ch = 100
        val cx = (x0 + x1) / 2 - cw / 2; val cy = (y0 + y1) / 2 - ch / 2
        roundRect(g, cx - 2, cy - 2, cx + cw + 2, cy + ch + 2, 0xFF0B0F16.toInt(), 8)
        roundRect(g, cx, cy, cx + cw, cy + ch, 0xFF14171C.toInt(), 7)
        text(g, cx + cw / 2, cy + 9, "Kleidung kaufen?", 0xFF7FD3FF.toInt(), 0.95f, 1)
        val n = unowned.size
        text(g, cx + cw / 2, cy + 28, "$n ${if (n == 1) "neues Teil" else "neue Teile"} anziehen", cMut, 0.78f, 1)
        text(g, cx + cw / 2, cy + 42, sumLabel(unowned), 0xFFFFD166.toInt(), 1.05f, 1)
        val by = cy + ch - 24; val bh = 18
        val mid = cx + cw / 2
        val aHov = mx in (cx + 8)..(mid - 4) && my in by..(by + bh)
        roundRect(g, cx + 8, by, mid - 4, by + bh, if (aHov) 0xFF3A3A44.toInt() else 0xFF26262E.toInt(), 5)
        text(g, (cx + 8 + mid - 4) / 2, by + 5, "Abbrechen", cInk, 0.8f, 1)
        reg(cx + 8, by, mid - 4, by + bh) { Sfx.tap(); showBuyPopup = false }
        val kHov = mx in (mid + 4)..(cx + cw - 8) && my in by..(by + bh)
        roundRect(g, mid + 4, by, cx + cw - 8, by + bh, if (kHov) 0xFF3BD07A.toInt() else 0xFF248A3D.toInt(), 5)
        text(g, (mid + 4 + cx + cw - 8) / 2, by + 5, "Kaufen", cInk, 0.82f, 1)
        // Buying sends the same commit as a direct confirm; the message carries no price or item
        // list beyond the worn slots.
        reg(mid + 4, by, cx + cw - 8, by + bh) { sendCommit() }
    }

    // "12 $  +  3 ◆" — dollars and crystals summed separately.
    private fun sumLabel(items: List<PhoneData.WardrobeItem>): String {
        // Any currency other than CRYSTAL counts as dollars, and prices are summed as Long.
        val d = items.filter { !it.currency.equals("CRYSTAL", true) }.sumOf { it.price.toLong() }
        val c = items.filter { it.currency.equals("CRYSTAL", true) }.sumOf { it.price.toLong() }
        // Crystal items worth 5 in total and no dollar items give "5 ◆"; an empty or fully free
        // list gives "kostenlos".
        return listOf(if (d > 0) "$d \$" else null, if (c > 0) "$c ◆" else null).filterNotNull().joinToString("  +  ").ifEmpty { "kostenlos" }
    }

    // Clothing preview: figure plus rotate buttons.
    private fun drawPreviewClothing(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        slotTile(g, x0, y0, x1, y1, blue)
        // The figure area ends 17 px above the bottom to leave room for the rotate buttons.
        val figB = y1 - 17; g.method_25296(x0 + 3, y0 + 3, x1 - 3, figB, 0x223DA9FC, 0)
        drawFigure(g, x0 + 3, y0 + 3, x1 - 3, figB)
        drawRotateButtons(g, x0 + 2, y1 - 15, x1 - 2, y1 - 2, mx, my, reg)
    }

    // Preview mannequin if it renders; otherwise the local player plus a status hint.
    private fun drawFigure(g: class_332, fx0: Int, fy0: Int, fx1: Int, fy1: Int) {
        // When the mannequin draws, nothing else is added; otherwise the local player is drawn
        // (when one exists) with a status label on top.
        if (PreviewMannequin.render(g, fx0, fy0, fx1, fy1, previewAngle)) return
        val lp = class_310.method_1551().field_1724
        if (lp != null) {
            try { PreviewMannequin.renderEntityFixed(g, fx0, fy0, fx1, fy1, previewAngle, lp) } catch (_: Throwable) {}
        }
        // Within 4000 ms of the latest preview request the label says it is still loading.
        val loading = System.currentTimeMillis() - previewRequestedAt < 4000
        val msg = if (loading) "Vorschau lädt…" else "Keine Vorschau — zeigt aktuelle Figur"
        val mw = (font.method_1727(msg) * 0.62f).toInt() + 6; val mcx = (fx0 + fx1) / 2; val my0 = fy1 - 11
        // The label background is clamped to the figure's width.
        roundRect(g, (mcx - mw / 2).coerceAtLeast(fx0), my0 - 2, (mcx + mw / 2).coerceAtMost(fx1), my0 + 8, -0x50000000, 3)
        text(g, mcx, my0, msg, 0xFFFFD166.toInt(), 0.62f, 1)
    }

    private fun drawRotateButtons(g: class_332, bx0: Int, by0: Int, bx1: Int, by1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        // Only these four angles, plus 0 from open(), are ever assigned, so the exact float
        // comparison marks the right button.
        val opts = listOf("Vorne" to 0f, "Rechts" to 90f, "Hinten" to 180f, "Links" to 270f)
        val w = (bx1 - bx0) / opts.size
        opts.forEachIndexed { i, (label, ang) ->
            val tx = bx0 + i * w; val on = previewAngle == ang
            val hov = mx in tx..(tx + w) && my in by0..by1
            slotTile(g, tx, by0, tx + w - 1, by1, if (on) blue else if (hov) 0x553DA9FC else 0)
            text(g, tx + w / 2, by0 + (by1 - by0) / 2 - 3, fit(label, w - 2), if (on) cInk else cMut, 0.6f, 1)
            reg(tx, by0, tx + w, by1) { Sfx.tap(); previewAngle = ang }
        }
    }

    // Clothing name without its trailing color words.
    private fun groupLabelClothing(item: PhoneData.WardrobeItem): String = stripClothColor(item.name)

    // Removes known color words from the end, always keeping the first word.
    private fun stripClothColor(name: String): String {
        val parts = name.trim().split(Regex("\\s+")).toMutableList()
        // Color words are checked in lower case and the first word always stays: "Mantel Navy
        // Blau" gives "Mantel", while a name that is just "Blau" stays "Blau".
        while (parts.size > 1 && parts.last().lowercase() in CLOTH_COLOR_WORDS) parts.removeAt(parts.size - 1)
        return parts.joinToString(" ")
    }

    // Draws the garment's skin regions scaled into a 16x16 layout; without a texture a
    // color swatch (or "…") stands in.
    private fun drawGarment(g: class_332, item: PhoneData.WardrobeItem, tx: Int, ty: Int, cw: Int) {
        // Without a cached texture, an item with a color shows a centered half-size swatch and one
        // without shows "…".
        val tex = GarmentCache.get(item.id)
        if (tex == null) {
            if (item.color != -1) roundRect(g, tx + cw / 4, ty + cw / 4, tx + cw * 3 / 4, ty + cw * 3 / 4, 0xFF000000.toInt() or (item.color and 0xFFFFFF), 3)
            else text(g, tx + cw / 2, ty + cw / 2 - 3, "…", cMut, 0.8f, 1)
            return
        }
        // Layout units are scaled to the cell minus its 2 px inset; a 40 px cell gives 36 / 16 =
        // 2.25 px per unit.
        val scale = (cw - 4) / 16f
        val bx = tx + 2; val by = ty + 2
        for (f in dollFaces(item.category)) {
            // Each region is placed at its layout x/y and scaled, at least 1 px, and copied from
            // its u/v rectangle of a 64x64 texture.
            val fx = bx + (f[4] * scale).toInt(); val fy = by + (f[5] * scale).toInt()
            val fw = (f[2] * scale).toInt().coerceAtLeast(1); val fh = (f[3] * scale).toInt().coerceAtLeast(1)
            try { g.method_25302(class_10799.field_56883, tex, fx, fy, f[0].toFloat(), f[1].toFloat(), fw, fh, f[2], f[3], 64, 64) } catch (_: Throwable) {}
        }
    }

    // Skin regions per category: u, v, width, height, x, y (in the 16x16 layout).
    private fun dollFaces(cat: String): List<IntArray> = when (cat.lowercase()) {
        "accessoire" -> listOf(
            intArrayOf(8, 8, 8, 8, 4, 0), intArrayOf(40, 8, 8, 8, 4, 0),
            intArrayOf(20, 20, 8, 8, 4, 8), intArrayOf(20, 36, 8, 8, 4, 8))
        "schuhe" -> listOf(
            intArrayOf(4, 28, 4, 4, 4, 9), intArrayOf(20, 60, 4, 4, 8, 9),
            intArrayOf(4, 44, 4, 4, 4, 9), intArrayOf(4, 60, 4, 4, 8, 9))
        "oberteil" -> listOf(
            intArrayOf(44, 20, 3, 12, 2, 2), intArrayOf(20, 20, 8, 12, 5, 2),
            intArrayOf(36, 52, 3, 12, 13, 2), intArrayOf(44, 36, 3, 12, 2, 2),
            intArrayOf(20, 36, 8, 12, 5, 2), intArrayOf(52, 52, 3, 12, 13, 2))
        "hose" -> listOf(
            intArrayOf(4, 20, 4, 12, 4, 2), intArrayOf(20, 52, 4, 12, 8, 2),
            intArrayOf(4, 36, 4, 12, 4, 2), intArrayOf(4, 52, 4, 12, 8, 2))
        "kleid" -> listOf(
            intArrayOf(20, 20, 8, 12, 4, 1), intArrayOf(4, 20, 4, 4, 4, 13), intArrayOf(20, 52, 4, 4, 8, 13),
            intArrayOf(20, 36, 8, 12, 4, 1), intArrayOf(4, 36, 4, 4, 4, 13), intArrayOf(4, 52, 4, 4, 8, 13))
        "maske" -> listOf(
            intArrayOf(8, 8, 8, 8, 4, 3), intArrayOf(40, 8, 8, 8, 4, 3))
        else -> listOf(intArrayOf(20, 20, 8, 12, 5, 2), intArrayOf(20, 36, 8, 12, 5, 2))
    }

    /**
     * Only CRYSTAL gets the diamond; every other currency shows "$".
     */
    private fun curSym(c: String) = if (c.equals("CRYSTAL", true)) "◆" else "$"

    // --- "Charakter erstellen" -----------------------------------------------
    private fun drawCreateButton(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        // The area is registered even while not ready, but the click only opens the dialog once
        // face and hair are chosen.
        val ready = canCreate()
        val hov = mx in x0..x1 && my in y0..y1
        val col = if (!ready) 0x33FFFFFF else if (hov) 0xFF3BD07A.toInt() else 0xFF248A3D.toInt()
        roundRect(g, x0, y0, x1, y1, col, 6)
        val label = if (!ready) "Wähle Gesicht UND Frisur" else "✔ Charakter erstellen"
        text(g, (x0 + x1) / 2, y0 + (y1 - y0) / 2 - 4, label, if (ready) cInk else cMut, 0.95f, 1)
        reg(x0, y0, x1, y1) { if (ready) { Sfx.tap(); confirmCreate = true } }
    }

    /**
     * Set by the create button and cleared by both dialog buttons; render draws the dialog last,
     * over everything else.
     */
    private var confirmCreate = false   // confirmation dialog before finalizing is open

    // First name, last name, birth date sent with the finalize request.
    var identity: Triple<String, String, String>? = null

    /**
     * Blank hair and face are sent as "none" and a blank mouth as "standard"; the identity fields
     * are left out when identity is null.
     */
    private fun sendFinalize() {
        Sfx.confirm()
        val json = JsonObject(); json.addProperty("t", "char.finalize")
        json.addProperty("g", PhoneData.wardrobeGender)
        json.addProperty("hair", chosenHair.ifBlank { "none" })
        json.addProperty("face", chosenFace.ifBlank { "none" })
        json.addProperty("mouth", chosenMouth.ifBlank { "standard" })
        identity?.let { json.addProperty("first", it.first); json.addProperty("last", it.second); json.addProperty("birth", it.third) }
        PhoneNet.send(json.toString())
    }

    // Confirmation card before the character is created.
    private fun drawConfirmCreate(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        // The card area is filled, and a full-panel area with an empty action is registered before
        // the buttons.
        g.method_25294(x0, y0, x1, y1, 0xE60A1220.toInt()); reg(x0, y0, x1, y1) {}   // dim and block everything behind
        val cx = (x0 + x1) / 2
        val bw = ((x1 - x0) * 0.82f).toInt()
        val bxl = cx - bw / 2
        // The card is 104 px tall, centered vertically.
        val by0 = (y0 + y1) / 2 - 52
        val by1 = (y0 + y1) / 2 + 52
        roundRect(g, bxl, by0, bxl + bw, by1, 0xFF12203A.toInt(), 8)
        text(g, cx, by0 + 14, "Charakter wirklich erstellen?", cInk, 1.1f, 1)
        text(g, cx, by0 + 38, "Keine Sorge — dein Aussehen (Gesicht,", cMut, 0.82f, 1)
        text(g, cx, by0 + 50, "Frisur, Hautfarbe, Kleidung) kannst du", cMut, 0.82f, 1)
        text(g, cx, by0 + 62, "jederzeit wieder ändern.", cMut, 0.82f, 1)
        // bh is the top of the button row, 26 px above the card's bottom; each button gets half
        // the card width minus its margins.
        val bh = by1 - 26; val half = (bw - 12) / 2
        roundRect(g, bxl + 4, bh, bxl + 4 + half, bh + 20, 0xFF248A3D.toInt(), 6)
        text(g, bxl + 4 + half / 2, bh + 6, "Ja, erstellen", cInk, 0.88f, 1)
        // The dialog closes before the finalize message goes out.
        reg(bxl + 4, bh, bxl + 4 + half, bh + 20) {
            confirmCreate = false
            sendFinalize()
        }
        // [Abbrechen]
        roundRect(g, bxl + 8 + half, bh, bxl + 8 + half * 2, bh + 20, 0x33FFFFFF, 6)
        text(g, bxl + 8 + half + half / 2, bh + 6, "Abbrechen", cInk, 0.88f, 1)
        reg(bxl + 8 + half, bh, bxl + 8 + half * 2, bh + 20) { confirmCreate = false }
    }

    // Picker preview: figure, mouth style box (mouth section) and rotate buttons.
    private fun drawPreviewInventory(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, mx: Int, my: Int, reg: (Int, Int, Int, Int, () -> Unit) -> Unit) {
        slotTile(g, x0, y0, x1, y1, blue)
        val figB = y1 - 17; g.method_25296(x0 + 3, y0 + 3, x1 - 3, figB, 0x223DA9FC, 0)
        drawFigure(g, x0 + 3, y0 + 3, x1 - 3, figB)
        if (section == "mouth") {
            // Shows the previewed mouth, else the confirmed one, else "standard", matching the
            // fallback in sendFinalize.
            val cur = pendingMouth.ifEmpty { chosenMouth }.ifEmpty { "standard" }
            val s = 26; val bx = x0 + 5; val by = y0 + 5
            roundRect(g, bx, by, bx + s, by + s, 0xCC11151C.toInt(), 4)
            roundBorder(g, bx, by, bx + s, by + s, blue)
            val mres = class_2960.method_60655("mrp_phone", "textures/gui/mouth/$cur.png")
            try { g.method_25302(class_10799.field_56883, mres, bx + 3, by + 3, 0f, 0f, s - 6, s - 6, 64, 64, 64, 64) } catch (_: Throwable) {}
            // MouthState.styleIndex turns the mouth id into the index used to read its display
            // name.
            text(g, bx, by + s + 1, MouthState.STYLE_NAMES[MouthState.styleIndex(cur)], cMut, 0.62f, 0)
        }
        drawRotateButtons(g, x0 + 2, y1 - 15, x1 - 2, y1 - 2, mx, my, reg)
    }

    /**
     * Always measures at 0.62 scale; when too wide it drops one character at a time until the text
     * plus "…" fits in w - 2, keeping at least one character.
     */
    private fun fit(s: String, w: Int): String { if (font.method_1727(s) * 0.62f <= w - 2) return s; var t = s; while (t.length > 1 && font.method_1727("$t…") * 0.62f > w - 2) t = t.dropLast(1); return "$t…" }

    // Rectangle with cut corners of radius rr.
    private fun roundRect(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, c: Int, rr: Int) {
        // The radius is clamped to half the shorter side (a 10x6 box with rr 5 gets r = 3); a
        // center band and two side bands leave the r×r corners empty.
        val r = rr.coerceIn(0, minOf((x1 - x0) / 2, (y1 - y0) / 2))
        g.method_25294(x0 + r, y0, x1 - r, y1, c)
        g.method_25294(x0, y0 + r, x0 + r, y1 - r, c)
        g.method_25294(x1 - r, y0 + r, x1, y1 - r, c)
    }

    // Slot tile: frame (accent or default), dark inner fill, soft light on top, shade below.
    // accent 0 = default frame; otherwise the frame and a faint tint use the accent.
    private fun slotTile(g: class_332, x0: Int, y0: Int, x1: Int, y1: Int, accent: Int) {
        // The frame is filled first and the inner fill drawn 1 px inside it, so only a 1 px border
        // of the frame color stays visible.
        val rr = 5
        roundRect(g, x0, y0, x1, y1, if (accent != 0) accent else 0x55AFC6FF, rr)
        roundRect(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xC80A1526.toInt(), rr - 1)
        g.method_25296(x0 + 2, y0 + 2, x1 - 2, (y0 + y1) / 2, 0x14FFFFFF, 0)
        g.method_25296(x0 + 2, (y0 + y1) / 2, x1 - 2, y1 - 2, 0, 0x24000000)
        // The tint keeps the accent's RGB but replaces its alpha with a fixed low value.
        if (accent != 0) roundRect(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0x22000000 or (accent and 0xFFFFFF), rr - 1)
    }

    private fun text(g: class_332, x: Int, y: Int, t: String, c: Int, s: Float, align: Int) {
        g.method_51448().pushMatrix(); g.method_51448().scale(s, s)
        val w = font.method_1727(t)
        // Coordinates are divided by the scale because the text is drawn in scaled space: x = 100,
        // s = 0.5 and width 40 centered (align 1) gives dx = 180, which is 90..110 on screen;
        // align 2 puts the right edge at x, anything else the left edge.
        val dx = when (align) { 1 -> x / s - w / 2f; 2 -> x / s - w.toFloat(); else -> x / s }
        g.method_51433(font, t, dx.toInt(), (y / s).toInt(), c, false)
        g.method_51448().popMatrix()
    }

}
