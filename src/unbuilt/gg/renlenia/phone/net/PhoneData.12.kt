/*
 * Keeps the phone's wallet and bank values in one shared object, and every setter calls
 * notifyChanged only when the stored value actually changes.
 */
package gg.renlenia.phone.net

object PhoneData {
    /**
     * A zero or negative myCitizenId means there is no player.
     */
    val hasPlayer get() = myCitizenId > 0

    // cash = canasta (cryptomoneda). bank/debt = banco; bankHasAccount = posee la APP del Banco.
    @Volatile
    var cash = 0
        set(value) {
            // The old value is compared before it is overwritten, so setting 5 over 5 skips
            // notifyChanged.
            val changed = field != value
            field = value
            if (changed)
                notifyChanged()
        }

    @Volatile
    var bankHasAccount = false
        set(value) {
            val changed = field != value
            field = value
            if (changed)
                notifyChanged()
        }

    @Volatile
    var bank = 0
        set(value) {
            val changed = field != value
            field = value
            if (changed)
                notifyChanged()
        }

    @Volatile
    var debt = 0
        set(value) {
            val changed = field != value
            field = value
            if (changed)
                notifyChanged()
        }
}
