/*
 * Lists every weapon sound identifier the client registers, as one flat list of strings grouped by
 * weapon. WeaponSounds.register walks this list once. WeaponSounds.play finds a sound only if its
 * "weapon.<key>.<event>" string appears here, so this list alone decides which weapon sounds
 * exist.
 */
package gg.renlenia.phone.weapon

/**
 * Holds only an immutable list and reads no game state, so it can be used at any point before or
 * during registration. Each string has three dot-separated parts: the fixed "weapon" prefix, a
 * weapon key such as "block17" or "tnt_bazooka", and an event name.
 */
object WeaponSoundIds {
    /**
     * To add a sound, add its string here. An event that a clip names but that is missing from
     * this list is ignored without error, because the lookup in play returns early. For example,
     * play("carrot98k", "bolt_in") builds "weapon.carrot98k.bolt_in", which is present. By
     * contrast, play("tnt_bazooka", "reload_magin") builds a string that is absent and plays
     * nothing, since that weapon only has draw, reload and inspect. The key part is what callers
     * pass as key, so it uses these lowercase forms, not the readable names in the group comments.
     * Every group has a "draw" entry; the other events differ per weapon.
     */
    val ALL: List<String> = listOf(
        // Block-17
        "weapon.block17.inspect_end", "weapon.block17.inspect_magcheck",
        "weapon.block17.inspect_magin", "weapon.block17.inspect_magout",
        "weapon.block17.inspect_rackcheck", "weapon.block17.inspect_rackhit",
        "weapon.block17.inspect_rackon", "weapon.block17.inspect_raise",
        "weapon.block17.inspect_rattle", "weapon.block17.inspect_tilt",
        "weapon.block17.inspect_turn",
        "weapon.block17.reload_empty_charge", "weapon.block17.reload_empty_end",
        "weapon.block17.reload_empty_magin", "weapon.block17.reload_empty_magout",
        "weapon.block17.reload_end", "weapon.block17.reload_magin",
        "weapon.block17.reload_magout", "weapon.block17.reload_start",
        "weapon.block17.draw",
        // Redstone Revolver
        "weapon.redstone_revolver.cylinder_spin",
        "weapon.redstone_revolver.inspect_reset", "weapon.redstone_revolver.inspect_rift",
        "weapon.redstone_revolver.inspect_rotate_1", "weapon.redstone_revolver.inspect_rotate_2",
        "weapon.redstone_revolver.inspect_rotate_3", "weapon.redstone_revolver.inspect_rotate_4",
        "weapon.redstone_revolver.inspect_rotate_end", "weapon.redstone_revolver.inspect_start",
        "weapon.redstone_revolver.reload_bulletin", "weapon.redstone_revolver.reload_cylinder_close",
        "weapon.redstone_revolver.reload_cylinder_turn", "weapon.redstone_revolver.reload_eject",
        "weapon.redstone_revolver.reload_raise", "weapon.redstone_revolver.reload_reset",
        "weapon.redstone_revolver.reload_shell",
        "weapon.redstone_revolver.draw",
        // Blaze Rifle
        "weapon.blaze_rifle.inspect_hit", "weapon.blaze_rifle.inspect_magbump",
        "weapon.blaze_rifle.inspect_magin", "weapon.blaze_rifle.inspect_magout",
        "weapon.blaze_rifle.inspect_mvt", "weapon.blaze_rifle.inspect_over",
        "weapon.blaze_rifle.inspect_pull", "weapon.blaze_rifle.inspect_raise_grab",
        "weapon.blaze_rifle.inspect_release", "weapon.blaze_rifle.inspect_turn",
        "weapon.blaze_rifle.inspect_up",
        "weapon.blaze_rifle.reload_empty_chamber", "weapon.blaze_rifle.reload_empty_mag_drop",
        "weapon.blaze_rifle.reload_empty_magbump", "weapon.blaze_rifle.reload_empty_maghit",
        "weapon.blaze_rifle.reload_empty_magin", "weapon.blaze_rifle.reload_empty_magout",
        "weapon.blaze_rifle.reload_empty_mvt", "weapon.blaze_rifle.reload_empty_shoulder",
        "weapon.blaze_rifle.reload_empty_up", "weapon.blaze_rifle.reload_magin",
        "weapon.blaze_rifle.reload_magout", "weapon.blaze_rifle.reload_mvt",
        "weapon.blaze_rifle.reload_mvt2", "weapon.blaze_rifle.reload_raise_shoulder",
        "weapon.blaze_rifle.reload_shoulder",
        "weapon.blaze_rifle.draw",
        // Netherite Carbine
        "weapon.netherite_carbine.inspect_armup", "weapon.netherite_carbine.inspect_butthit",
        "weapon.netherite_carbine.inspect_empty_drop", "weapon.netherite_carbine.inspect_empty_rattle",
        "weapon.netherite_carbine.inspect_end", "weapon.netherite_carbine.inspect_lift",
        "weapon.netherite_carbine.inspect_magin", "weapon.netherite_carbine.inspect_magout",
        "weapon.netherite_carbine.inspect_rackon", "weapon.netherite_carbine.inspect_rackrelase",
        "weapon.netherite_carbine.inspect_rotate",
        "weapon.netherite_carbine.reload_empty_charge", "weapon.netherite_carbine.reload_empty_end",
        "weapon.netherite_carbine.reload_empty_maghit", "weapon.netherite_carbine.reload_empty_magin",
        "weapon.netherite_carbine.reload_empty_magout", "weapon.netherite_carbine.reload_empty_raise",
        "weapon.netherite_carbine.reload_tactical_end", "weapon.netherite_carbine.reload_tactical_magin",
        "weapon.netherite_carbine.reload_tactical_magout", "weapon.netherite_carbine.reload_tactical_start",
        "weapon.netherite_carbine.draw",
        // Carrot 98k
        "weapon.carrot98k.bolt_in", "weapon.carrot98k.bolt_out", "weapon.carrot98k.bullet_impact",
        "weapon.carrot98k.inspect_bolt_out_fast", "weapon.carrot98k.inspect_bullet_catch",
        "weapon.carrot98k.inspect_end", "weapon.carrot98k.inspect_rotate",
        "weapon.carrot98k.inspect_start","weapon.carrot98k.reload_bolt_out",
        "weapon.carrot98k.reload_bullet_insert","weapon.carrot98k.reload_cloth_move",
        "weapon.carrot98k.reload_move", "weapon.carrot98k.reload_press",
        "weapon.carrot98k.draw",
        // TNT Bazooka
        "weapon.tnt_bazooka.draw", "weapon.tnt_bazooka.reload",
        "weapon.tnt_bazooka.inspect",
    )
}
