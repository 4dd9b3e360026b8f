/*
 * Holds the client's copy of one trade session and sends the player's trade actions. apply parses
 * a server JSON object into the shared volatile fields and marks the session active. clear resets
 * them when the session ends. Each action method builds a small JSON request tagged "trade.act",
 * with an "a" naming the action, and hands the serialized text to PhoneNet.send; local state
 * changes only when the next apply arrives. The garage and the two offer lists are replaced whole
 * on each apply, never edited in place.
 */
package gg.renlenia.phone.net

import com.google.gson.JsonObject

/**
 * Live trade state pushed by the server; [active] marks an open trade session.
 */
object TradeData {
    @Volatile var active = false
    @Volatile var partner = ""
    @Volatile var partnerUuid = ""
    class Entry(
        val kind: String,
        val slot: Int,
        val id: Long,
        val amount: Int,
        val ns: String,
        val path: String,
        val name: String,
        val glint: Boolean,
        val price: Long,
    )
    /**
     * Offer lists are replaced by apply with fresh lists, so a reader holding an old reference
     * keeps a consistent snapshot.
     */
    @Volatile var mine: List<Entry> = emptyList()
    @Volatile var theirs: List<Entry> = emptyList()
    @Volatile var myMoney = 0L
    @Volatile var theirMoney = 0L
    @Volatile var myConfirm = false
    @Volatile var theirConfirm = false
    @Volatile var balance = 0L
    @Volatile var maxMoney = HARD_MAX_MONEY
    @Volatile var maxEntries = 16
    /**
     * Absolute deadline in epoch milliseconds, which lets lockRemaining count down without further
     * server updates.
     */
    @Volatile private var lockUntil = 0L
    class Garage(
        val id: Long,
        val name: String,
        val ns: String,
        val path: String,
        val price: Long,
        val out: Boolean,
        val offered: Boolean, // listed in the active trade
    )
    @Volatile var garage: List<Garage> = emptyList()

    const val HARD_MAX_MONEY = 999999L

    /** Milliseconds until the lock expires; 0 when unlocked. */
    fun lockRemaining(): Long = (lockUntil - System.currentTimeMillis()).coerceAtLeast(0)

    /**
     * Clamps the server's cap into 0..HARD_MAX_MONEY. For example, maxMoney of 2,000,000 gives
     * 999999, and -5 gives 0.
     */
    fun limit(): Long = maxMoney.coerceIn(0, HARD_MAX_MONEY)

    fun apply(o: JsonObject) {
        partner = o.get("partner")?.takeIf { !it.isJsonNull }?.asString ?: ""
        partnerUuid = o.get("partnerUuid")?.takeIf { !it.isJsonNull }?.asString ?: ""
        mine = entries(o, "mine")
        theirs = entries(o, "theirs")
        myMoney = o.get("myMoney")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        theirMoney = o.get("theirMoney")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        myConfirm = o.get("myConfirm")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        theirConfirm = o.get("theirConfirm")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        balance = o.get("balance")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        maxMoney = o.get("maxMoney")?.takeIf { !it.isJsonNull }?.asLong ?: HARD_MAX_MONEY
        // A missing or null "maxEntries" falls back to 16, the same as the field's initial value.
        maxEntries = (o.get("maxEntries")?.takeIf { !it.isJsonNull }?.asInt) ?: 16
        // "lock" is the remaining time in ms; store it as an absolute deadline
        val now = System.currentTimeMillis()
        // For example, "lock" of 3000 sets lockUntil to now plus 3000, and lockRemaining then
        // falls to 0 after three seconds. A missing "lock" leaves the session unlocked.
        val rem = o.get("lock")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        lockUntil = now + rem
        garage = o.getAsJsonArray("garage")?.map { e ->
            val g = e.asJsonObject
            Garage(
                g["id"]?.asLong ?: -1, g["n"]?.asString ?: "", g["ns"]?.asString ?: "minecraft", g["path"]?.asString ?: "minecart",
                g["price"]?.asLong ?: 0L, g["out"]?.asBoolean ?: false, g["offered"]?.asBoolean ?: false,
            )
        } ?: emptyList()
        // Set last, after every field has been parsed from the object.
        active = true
    }

    /**
     * A missing array yields an empty list. Missing entry fields default to kind "item", slot -1,
     * id -1, amount 1 and price 0.
     */
    private fun entries(o: JsonObject, key: String): List<Entry> =
        o.getAsJsonArray(key)?.map { e ->
            val j = e.asJsonObject
            Entry(
                j["kind"]?.asString ?: "item",
                j["slot"]?.takeIf { !it.isJsonNull }?.asInt ?: -1,
                j["id"]?.takeIf { !it.isJsonNull }?.asLong ?: -1L,
                j["amt"]?.takeIf { !it.isJsonNull }?.asInt ?: 1,
                j["ns"]?.asString ?: "minecraft", j["path"]?.asString ?: "stone", j["n"]?.asString ?: "",
                j["glint"]?.takeIf { !it.isJsonNull }?.asBoolean ?: false,
                j["price"]?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
            )
        } ?: emptyList()

    /**
     * maxMoney and maxEntries keep their last values, so limit() still uses the previous session's
     * cap until the next apply.
     */
    fun clear() {
        active = false; partner = ""; partnerUuid = ""
        mine = emptyList(); theirs = emptyList(); garage = emptyList()
        myMoney = 0; theirMoney = 0; myConfirm = false; theirConfirm = false
        balance = 0; lockUntil = 0
    }

    private fun act(o: JsonObject) { o.addProperty("t", "trade.act"); PhoneNet.send(o.toString()) }

    fun offer(slot: Int, delta: Int) = act(JsonObject().apply { addProperty("a", "offer"); addProperty("slot", slot); addProperty("d", delta) })
    fun retract(index: Int, delta: Int) = act(JsonObject().apply { addProperty("a", "retract"); addProperty("i", index); addProperty("d", delta) })
    /**
     * The amount is clamped before sending. With maxMoney 500000, a request of 1,500,000 sends
     * 500000, and -10 sends 0.
     */
    fun money(amount: Long) = act(JsonObject().apply { addProperty("a", "money"); addProperty("amount", amount.coerceIn(0, limit())) })
    /** [id] is the garage vehicle id. */
    fun vehicleAdd(id: Long) = act(JsonObject().apply { addProperty("a", "veh.add"); addProperty("id", id) })
    fun vehicleRemove(id: Long) = act(JsonObject().apply { addProperty("a", "veh.remove"); addProperty("id", id) })
    fun confirm() = act(JsonObject().apply { addProperty("a", "confirm") })
    fun refresh() = act(JsonObject().apply { addProperty("a", "refresh") })
    fun close() = act(JsonObject().apply { addProperty("a", "close") })
}
