package gg.renlenia.phone.ui

import gg.renlenia.phone.net.PhoneData

// Ersatzliste der Mundstile aus MouthState.
private const val FIGURE_LOAD_MS = 4000L

/**
 * One option per entry in MouthState.STYLES, paired by index with STYLE_NAMES, so both lists must
 * stay the same length.
 */
internal val MOUTH_FALLBACK = MouthState.STYLES.indices.map {
    PhoneData.AppearanceOption(MouthState.STYLES[it], MouthState.STYLE_NAMES[it])
}
