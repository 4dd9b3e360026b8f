package gg.renlenia.phone.ui

import com.mojang.authlib.GameProfile
import net.minecraft.class_1664
import net.minecraft.class_638
import net.minecraft.class_745
import net.minecraft.class_8685
import java.util.UUID

/** Dummy-Spieler fuer die Garderoben-Vorschau; liefert den Vorschau-Skin statt des Profil-Skins. */
internal class PreviewPlayer(level: class_638) :
    class_745(level, GameProfile(UUID(0, 0), "Vorschau")) {

    /** Skin der Vorschau; null → normaler Profil-Skin. */
    var previewSkin: class_8685? = null

    /**
     * Falls back to the profile skin until previewSkin is set.
     */
    override fun method_52814(): class_8685 = previewSkin ?: super.method_52814()

    /** Alle Skin-Layer sichtbar. */
    override fun method_74091(part: class_1664): Boolean = true
}
