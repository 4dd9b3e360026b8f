/*
 * Builds extra collision shapes around vehicle entities for the given player. For each entry in
 * PhoneData.vehicleModels it drops entries with a non-positive vm.bl or vm.bh, entries past their
 * expiresAt, ids with no entity in the player's level, the player itself and entities where
 * method_5794(player) is true. A remaining vehicle adds shapes to out only when its rotated
 * footprint comes within 0.5 of moving on every axis. It adds a full-footprint lower shape, plus a
 * narrower upper one when enough height remains.
 */
package gg.renlenia.phone.phys

import gg.renlenia.phone.net.PhoneData
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import net.minecraft.class_1297
import net.minecraft.class_1937
import net.minecraft.class_238
import net.minecraft.class_259
import net.minecraft.class_265

object VehicleCollision {
    private const val SHOULDER = 0.95
    private const val CABIN_INSET = 0.45

    fun addShapes(out: MutableList<class_265>, moving: class_238, player: class_1297) {
        val level: class_1937 = player.method_73183()
        val now = System.currentTimeMillis()
        for ((eid, vm) in PhoneData.vehicleModels) {
            if (vm.bl <= 0.0 || vm.bh <= 0.0) continue
            // expiresAt is compared against wall-clock milliseconds, so stale models stop
            // colliding without being removed from the map.
            if (now > vm.expiresAt) continue
            val e = level.method_8469(eid) ?: continue
            if (e === player || e.method_5794(player)) continue
            val cx = e.method_23317()
            val cy = e.method_23318()
            val cz = e.method_23321()
            val yaw = Math.toRadians(e.method_36454().toDouble())
            val s = abs(sin(yaw))
            val c = abs(cos(yaw))
            // Half extents of the yaw-rotated footprint, as an axis-aligned box.
            val hx = vm.bl * s + vm.bw * c
            val hz = vm.bl * c + vm.bw * s
            val minY = cy + vm.byoff
            // Each axis is a separation test widened by 0.5 on both sides, so near misses still
            // produce shapes.
            val overlapsX = !(cx + hx < moving.field_1323 - 0.5) && !(cx - hx > moving.field_1320 + 0.5)
            val overlapsZ = !(cz + hz < moving.field_1321 - 0.5) && !(cz - hz > moving.field_1324 + 0.5)
            val overlapsY = !(minY > moving.field_1325 + 0.5) && !(minY + vm.bh < moving.field_1322 - 0.5)
            if (!overlapsX || !overlapsZ || !overlapsY) continue
            // Lower body spans the full footprint; the part above the shoulder is inset.
            val shoulder = min(SHOULDER, vm.bh)
            val base =
                class_259.method_1078(
                    class_238(cx - hx, minY, cz - hz, cx + hx, minY + shoulder, cz + hz),
                )
            out.add(base)
            // The 0.05 margin skips slivers; with vm.bh 1.5 the upper shape spans minY + 0.95 to
            // minY + 1.5.
            if (vm.bh > shoulder + 0.05) {
                // Each side shrinks by 0.45 with a floor of 0.2: a half extent of 1.2 gives 0.75,
                // and 0.5 gives 0.2.
                val ux = max(hx - CABIN_INSET, 0.2)
                val uz = max(hz - CABIN_INSET, 0.2)
                val cap =
                    class_259.method_1078(
                        class_238(cx - ux, minY + shoulder, cz - uz, cx + ux, minY + vm.bh, cz + uz),
                    )
                out.add(cap)
            }
        }
    }

    private fun class_1297.isPassengerOfSameVehicle(other: class_1297): Boolean {
        return method_5854() != null && method_5854() === other.method_5854()
    }
}
