package gg.renlenia.phone

import com.google.gson.JsonObject
import com.zigythebird.playeranim.api.PlayerAnimationAccess
import com.zigythebird.playeranimcore.animation.layered.IAnimation
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer

import gg.renlenia.phone.anim.CallPoseAnimation
import gg.renlenia.phone.mixin.KeyMappingAccessor
import gg.renlenia.phone.net.AdminJailData
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.net.PhoneNet
import gg.renlenia.phone.render.MinimapPipRenderer
import gg.renlenia.phone.render.VehiclePipRenderer
import gg.renlenia.phone.ui.AppearancePickerScreen
import gg.renlenia.phone.ui.AppearanceScreen
import gg.renlenia.phone.ui.CallScreen
import gg.renlenia.phone.ui.CameraScreen
import gg.renlenia.phone.ui.ChatHud
import gg.renlenia.phone.ui.ConnectScreen
import gg.renlenia.phone.ui.CrosshairHud
import gg.renlenia.phone.ui.CustomInventoryScreen
import gg.renlenia.phone.ui.EscapeScreen
import gg.renlenia.phone.ui.FirstStepsHud
import gg.renlenia.phone.ui.FourBlocksSettingsScreen
import gg.renlenia.phone.ui.FurnitureShopScreen
import gg.renlenia.phone.ui.HandshakeRequestScreen
import gg.renlenia.phone.ui.InteractMenuScreen
import gg.renlenia.phone.ui.IrisBridge
import gg.renlenia.phone.ui.LoadingOverlay
import gg.renlenia.phone.ui.MapScreen
import gg.renlenia.phone.ui.MrpTitleScreen
import gg.renlenia.phone.ui.PhoneHud
import gg.renlenia.phone.ui.PhoneScreen
import gg.renlenia.phone.ui.Prefs
import gg.renlenia.phone.ui.RadialScreen
import gg.renlenia.phone.ui.SettingsScreen
import gg.renlenia.phone.ui.Sfx
import gg.renlenia.phone.ui.SupermarketScreen
import gg.renlenia.phone.ui.TabletScreen
import gg.renlenia.phone.ui.UpdateScreen
import gg.renlenia.phone.ui.VideoCallScreen
import gg.renlenia.phone.ui.VoiceSettingsScreen
import gg.renlenia.phone.ui.WaypointRenderer
import gg.renlenia.phone.update.AutoUpdater
import gg.renlenia.phone.voice.VoiceConfig
import gg.renlenia.phone.voice.VoiceManager
import gg.renlenia.phone.weapon.WeaponClient
import gg.renlenia.phone.weapon.WeaponHud
import gg.renlenia.phone.weapon.WeaponRecoil
import gg.renlenia.phone.weapon.WeaponSounds

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.class_1657
import net.minecraft.class_1761
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3675
import net.minecraft.class_429
import net.minecraft.class_433
import net.minecraft.class_437
import net.minecraft.class_442
import net.minecraft.class_481
import net.minecraft.class_490
import net.minecraft.class_7706

import org.lwjgl.glfw.GLFW

object PhoneClient : ClientModInitializer {

    private lateinit var toggleKey: class_304
    private lateinit var tabletKey: class_304
    private lateinit var mapKey: class_304
    private lateinit var endCallKey: class_304
    private lateinit var handshakeKey: class_304
    private lateinit var funkKey: class_304
    private lateinit var reloadKey: class_304
    private lateinit var inspectKey: class_304
    private var aimKeyDown = false
    private lateinit var vehicleLockKey: class_304
    private lateinit var handsUpKey: class_304
    private lateinit var hudToggleKey: class_304
    private lateinit var laneAssistKey: class_304
    private lateinit var autopilotKey: class_304
    private lateinit var hornKey: class_304
    private lateinit var gangWarKey: class_304
    private var gangWarWas = false
    private var funkWas = false
    private var voiceMuteWas = false
    private var voiceDeafenWas = false
    // Video call: once the call is active, switch it to the speaker (sent once).
    private var videoSpeakerSent = false

    // The phone was already auto-opened for the current incoming call.
    private var ringAutoOpened = false
    // One-shot: move the default of the vanilla perspective key to V.
    private var perspectiveKeyMoved = false
    // One-shot: unbind the shader-mod (Iris) key mappings once in-game.
    private var irisKeysCleared = false

    // Counter for periodically resending the look target.
    private var lookTick = 0
    private var callToneTick = 0
    // Radial quick menu (hold F) and point (B).
    private var radialOpen = false
    private var bWasDown = false
    // Vehicle offer already shown on the phone.
    private var vehOfferShown = false
    private var altWas = false
    // MRP screen hidden with Alt, restored on the next Alt press.
    private var suspendedModScreen: class_437? = null

    // Rebindable keys with their display labels.
    val rebindableKeys: List<Pair<String, class_304>> get() {
        val l = mutableListOf<Pair<String, class_304>>()
        l += "Handy öffnen / wegstecken" to toggleKey
        l += "Behörden-Computer" to tabletKey
        l += "Stadtkarte" to mapKey
        l += "Anruf auflegen / ablehnen" to endCallKey
        l += "Interaktionsmenü (angeschauter Spieler)" to handshakeKey
        l += "Funk – Sprechtaste" to funkKey
        l += "Waffe nachladen" to reloadKey
        l += "Waffe ansehen" to inspectKey
        l += "Fahrzeug ab-/aufschließen" to vehicleLockKey
        l += "Hände hoch" to handsUpKey
        l += "HUD ein-/ausblenden" to hudToggleKey
        l += "Spurhalteassistent an/aus (Premium)" to laneAssistKey
        l += "Autopilot an/aus (Premium)" to autopilotKey
        l += "Hupen (im Fahrzeug)" to hornKey
        l += "Gang War beitreten" to gangWarKey
        // The vanilla perspective key, if available.
        try { mc().field_1690.field_1824?.let { l += "Perspektive wechseln" to it } } catch (_: Throwable) {}
        return l
    }

    /** Current key label of the Gang-War binding, "J" if it can't be read. */
    fun gangWarKeyName(): String = try {
        gangWarKey.method_16007().string.uppercase()
    } catch (_: Throwable) { "J" }

    override fun onInitializeClient() {
        PhoneSounds.init()
        WeaponSounds.register()
        PhoneNet.init()
        AutoUpdater.start()
        LoadingOverlay.install()
        PhoneHud.init()
        // Picture-in-picture renderers for the 3D minimap and the vehicle previews that screens submit.
        SpecialGuiElementRegistry.register { MinimapPipRenderer(it.vertexConsumers()) }
        SpecialGuiElementRegistry.register { VehiclePipRenderer(it.vertexConsumers()) }
        ChatHud.init()
        FirstStepsHud.register()
        CrosshairHud.register()
        WeaponHud.register()
        // Voice asks the server for a session through this callback.
        VoiceManager.init { PhoneNet.requestVoiceSession() }

        // Give every player a call-pose animation layer.
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register { player, manager ->
            val layer = ModifierLayer<IAnimation>(
                CallPoseAnimation(player.method_5667())
            )
            // Priority 2000 places the call pose above lower-priority layers.
            manager.addAnimLayer(2000, layer)
        }

        // Replace vanilla title, pause, inventory and options screens with MRP ones.
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ ->
            // MRP main menu replaces the title screen, unless the updater wants
            // its screen or an auto-connect is pending. Not gated on the session.
            if (screen is class_442) {
                when {
                    AutoUpdater.wantsScreen() -> client.method_1507(UpdateScreen())
                    MrpTitleScreen.consumeAutoConnect() -> MrpTitleScreen.connectMain(screen)
                    else -> client.method_1507(MrpTitleScreen())
                }
                return@register
            }
            // Everything below needs an MRP session (or the mrp.forceui property); outside one the
            // game's options screen stays and gets the voice and 4 Blocks buttons.
            if (!PhoneData.enabled && System.getProperty("mrp.forceui") == null) {
                if (screen is class_429) { VoiceSettingsScreen.injectButton(screen); FourBlocksSettingsScreen.injectButton(screen) }
                return@register
            }
            when (screen) {
                is class_433 -> {
                    client.method_1507(EscapeScreen())
                }
                is class_490 -> if (!CustomInventoryScreen.fallbackToVanilla &&
                    client.field_1724?.method_68878() != true) {
                    client.field_1724?.let {
                        client.method_1507(CustomInventoryScreen(it.field_7498, it.method_31548()))
                    }
                }
                is class_481 -> {
                    // In creative mode, reset the selected tab when it is unset
                    // or of the special tab type.
                    if (client.field_1724?.method_68878() == true) {
                        try {
                            val tab = class_481.field_2896
                            if (tab == null ||
                                tab.method_47312() == class_1761.class_7916.field_41053) {
                                (screen as class_481).method_2466(class_7706.method_47328())
                            }
                        } catch (_: Throwable) {}
                    }
                }
                // Vanilla options are replaced by the MRP settings screen.
                is class_429 -> client.method_1507(SettingsScreen(null))
            }
        }

        toggleKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.toggle", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F1, class_304.class_11900.field_62556)
        )
        // The Behörden-Computer (tablet), default F6.
        tabletKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.tablet", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F6, class_304.class_11900.field_62556)
        )
        mapKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.map", class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, class_304.class_11900.field_62556)
        )
        endCallKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.endcall", class_3675.class_307.field_1668, GLFW.GLFW_KEY_K, class_304.class_11900.field_62556)
        )
        handshakeKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.interact", class_3675.class_307.field_1668, GLFW.GLFW_KEY_G, class_304.class_11900.field_62556)
        )
        // Funk: held push-to-talk on the radio channel, default CAPS LOCK.
        funkKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.funk", class_3675.class_307.field_1668, GLFW.GLFW_KEY_CAPS_LOCK, class_304.class_11900.field_62556)
        )
        inspectKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.inspect_y", class_3675.class_307.field_1668, GLFW.GLFW_KEY_Z, class_304.class_11900.field_62556)
        )
        reloadKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.reload", class_3675.class_307.field_1668, GLFW.GLFW_KEY_R, class_304.class_11900.field_62556)
        )
        vehicleLockKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.vehiclelock", class_3675.class_307.field_1668, GLFW.GLFW_KEY_L, class_304.class_11900.field_62556)
        )
        handsUpKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.handsup", class_3675.class_307.field_1668, GLFW.GLFW_KEY_X, class_304.class_11900.field_62556)
        )
        hudToggleKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.hudtoggle", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F12, class_304.class_11900.field_62556)
        )
        laneAssistKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.laneassist", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F4, class_304.class_11900.field_62556)
        )
        autopilotKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.autopilot", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F5, class_304.class_11900.field_62556)
        )
        hornKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.horn", class_3675.class_307.field_1668, GLFW.GLFW_KEY_H, class_304.class_11900.field_62556)
        )
        gangWarKey = KeyBindingHelper.registerKeyBinding(
            class_304("key.mrp_phone.gangwar", class_3675.class_307.field_1668, GLFW.GLFW_KEY_J, class_304.class_11900.field_62556)
        )

        ClientTickEvents.END_CLIENT_TICK.register { client ->
            WeaponSounds.tick()
            WeaponRecoil.tick()

            // Force GUI scale 3 once; Prefs remembers that it was applied.
            if (!Prefs.guiScale3Applied) try {
                client.field_1690?.let {
                    it.method_42474().method_41748(3)
                    it.method_1640()
                    try { client.method_15993() } catch (_: Throwable) {}
                    // Marked applied only when options exist, so a tick before options load tries
                    // again.
                    Prefs.guiScale3Applied = true
                }
            } catch (_: Throwable) {}

            // Once: make V the perspective key default; rebind it to V only the
            // first time and only if it was still on its vanilla default.
            if (!perspectiveKeyMoved) {
                // Set before the attempt so an exception does not retry it every tick.
                perspectiveKeyMoved = true
                try {
                    val km = client.field_1690?.field_1824
                    if (km != null) {
                        // Read before the default is moved to V: afterwards method_1427 would
                        // compare against the new default and always report false for the vanilla
                        // key.
                        val wasVanillaDefault = km.method_1427()
                        val v = class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_V)
                        (km as KeyMappingAccessor).mrp_setDefaultKey(v)
                        // Prefs survives restarts, so a player who later rebinds the key away from
                        // V is never forced back; only the default changes on every launch.
                        if (!Prefs.perspectiveVApplied) {
                            if (wasVanillaDefault) km.method_1422(v)
                            Prefs.perspectiveVApplied = true
                            // The key lookup map must be rebuilt after rebinding, or the old key
                            // still triggers the mapping until restart.
                            class_304.method_1426()
                            client.field_1690.method_1640()
                        }
                    }
                } catch (_: Throwable) {}
            }

            // Once: unbind the shader-mod (Iris) key mappings.
            if (!irisKeysCleared) {
                // Set first for the same reason: a failing clear is not retried each tick.
                irisKeysCleared = true
                try { clearShaderModKeys(client) } catch (_: Throwable) {}
            }

            // waypoint rendering update
            if (PhoneData.enabled) try { WaypointRenderer.tick() } catch (_: Throwable) {}

            // Each queued press is drained in this loop; the early continue still consumes the
            // press so it does not fire later.
            while (toggleKey.method_1436()) {
                if (!PhoneData.enabled) continue
                val cur = client.field_1755
                // In admin jail the phone key can only close the phone and restore the HUD, never
                // open it.
                if (AdminJailData.hudOn) {
                    if (cur is PhoneScreen) client.method_1507(null)   // close the phone
                    client.field_1690.field_1842 = false               // and force the HUD back on
                    continue
                }
                if (cur is PhoneScreen) {
                    client.method_1507(null)               // Handy weg
                } else if (cur == null && PhoneScreen.walkPinned) {
                    // Handy beim Laufen angeheftet: die Taste klappt es zu.
                    PhoneScreen.walkPinned = false
                    PhoneScreen.pinnedInstance = null
                    try { PhoneNet.close() } catch (_: Throwable) {}
                } else if (cur == null && CameraScreen.walkPinned) {
                    // Kamera beim Laufen angeheftet: Sicht freigeben und die
                    // Kamera zurücksetzen.
                    CameraScreen.walkPinned = false
                    CameraScreen.pinnedInstance?.let {
                        try { it.releaseView(); it.restoreCam() } catch (_: Throwable) {}
                    }
                    CameraScreen.pinnedInstance = null
                } else if (cur == null && PhoneData.callState == "ring" && PhoneData.callVideo) {
                    client.method_1507(PhoneScreen())      // eingehender Videoanruf
                } else if (cur == null && PhoneData.callState == "ring") {
                    client.method_1507(PhoneScreen())      // eingehender Anruf
                } else if (cur == null) {
                    // SMS-Push: die Taste springt DIREKT in den Nachrichten-Thread
                    // des Absenders. Deep-Link nur im Toast-Fenster.
                    if (PhoneData.smsNotifyPeer.isNotEmpty() &&
                        System.currentTimeMillis() - PhoneData.smsNotifyAt < 5500) {
                        PhoneScreen.deepLinkPeer = PhoneData.smsNotifyPeer
                        PhoneScreen.deepLinkName = PhoneData.smsNotifyName
                        PhoneData.smsNotifyAt = 0L
                    }
                    client.method_1507(PhoneScreen())
                }
                // Any handled phone key press also turns the hidden HUD back on.
                client.field_1690.field_1842 = false     // HUD wieder einblenden
            }
            // Behörden-Computer (F6): with exactly one agency it opens straight
            // in, otherwise the chooser.
            while (tabletKey.method_1436()) {
                if (!PhoneData.enabled) continue
                if (AdminJailData.hudOn) {
                    if (client.field_1755 is TabletScreen) client.method_1507(null)
                    continue
                }
                val cur = client.field_1755
                if (cur is TabletScreen) { client.method_1507(null); continue }
                // Nothing opens over another screen or without any agency membership.
                if (cur != null || !PhoneData.hasAgency()) continue
                val agencies = listOfNotNull(
                    if (PhoneData.tabPolice) "police" else null,
                    if (PhoneData.tabMedic) "medic" else null,
                    if (PhoneData.tabFire) "fire" else null
                )
                // Exactly one agency opens its view directly; zero is excluded above, two or more
                // pass null so the chooser shows.
                client.method_1507(TabletScreen(if (agencies.size == 1) agencies[0] else null))
            }

            while (mapKey.method_1436()) {
                if (!PhoneData.enabled) continue
                val cur = client.field_1755
                if (cur is MapScreen) client.method_1507(null)
                else if (cur == null) client.method_1507(MapScreen())
            }

            // Gang War invite: the key (J) accepts a pending invite.
            while (gangWarKey.method_1436()) {
                if (PhoneData.enabled && PhoneData.gwInvite) {
                    PhoneNet.send("""{"t":"gw.invite","accept":true}""")
                    PhoneData.clearGangWarInvite()
                    Sfx.confirm()
                }
            }

            // HUD ein-/ausblenden (F12).
            while (hudToggleKey.method_1436()) {
                if (PhoneData.enabled) client.field_1690.field_1842 = !client.field_1690.field_1842
            }

            while (endCallKey.method_1436()) {
                if (!PhoneData.enabled) continue
                if (PhoneData.callState != "none") {
                    PhoneNet.send("""{"t":"call.end"}""")
                    // Set locally right away so the call tones stop this tick without waiting for
                    // the server.
                    PhoneData.callState = "none"
                }
            }

            // ADS: holding the use key with a weapon and no screen open tells the
            // server to aim; any change is sent.
            if (PhoneData.enabled) {
                val want = client.field_1755 == null && client.field_1690.field_1904.method_1434() &&
                    WeaponClient.hasWeapon()
                // Only transitions are sent, so holding the key does not resend every tick;
                // disabling resets the state without telling the server.
                if (want != aimKeyDown) { aimKeyDown = want; PhoneNet.send("""{"t":"weapon.ads","on":$want}""") }
            } else { aimKeyDown = false }
            // Waffe ansehen (Z): spielt den Inspect-Effekt der Waffe ab.
            while (inspectKey.method_1436()) {
                if (PhoneData.enabled && client.field_1755 == null &&
                    WeaponClient.hasWeapon()) WeaponClient.onFx("inspect")
            }
            // Weapon reload (R), handled by the server.
            while (reloadKey.method_1436()) {
                if (PhoneData.enabled && client.field_1755 == null) {
                    PhoneNet.send("""{"t":"weapon.reload"}""")
                }
            }
            // Fahrzeug ab-/aufschließen (L), handled by the server.
            while (vehicleLockKey.method_1436()) {
                if (PhoneData.enabled && client.field_1755 == null) {
                    PhoneNet.send("""{"t":"vehicle.lock"}""")
                }
            }
            // Spurhalteassistent (F4), only in a vehicle.
            while (laneAssistKey.method_1436()) {
                if (PhoneData.enabled && PhoneData.inVehicle && client.field_1755 == null) {
                    PhoneNet.send("""{"t":"laneassist.toggle"}""")
                    // Toggled locally to mirror the server toggle; the two stay in step only if
                    // the server applies every toggle.
                    PhoneData.laneAssistOn = !PhoneData.laneAssistOn
                }
            }
            // Autopilot (F5), only in a vehicle.
            while (autopilotKey.method_1436()) {
                if (PhoneData.enabled && PhoneData.inVehicle && client.field_1755 == null) {
                    PhoneNet.send("""{"t":"autopilot.toggle"}""")
                    PhoneData.autopilotOn = !PhoneData.autopilotOn
                }
            }
            // Hupen (H), only in a vehicle.
            while (hornKey.method_1436()) {
                if (PhoneData.enabled && PhoneData.inVehicle && client.field_1755 == null) {
                    PhoneNet.send("""{"t":"vehicle.horn"}""")
                }
            }
            // Hands up (X) as a self-action.
            while (handsUpKey.method_1436()) {
                if (PhoneData.enabled && client.field_1755 == null) onSelfAction("handsup")
            }

            // Interaktionsmenü (Standard G): öffnet auf den ANGESCHAUTEN Spieler.
            while (handshakeKey.method_1436()) {
                if (!PhoneData.enabled) continue
                if (client.field_1755 is InteractMenuScreen) {
                    client.method_1507(null)
                    continue
                }
                // Nur öffnen, wenn ein Spieler angeschaut wird (lookUuid).
                if (PhoneData.lookUuid.isNotEmpty() && client.field_1755 == null) {
                    // Menu state is reset before the request so the new screen does not show the
                    // previous target's tabs while waiting for the reply.
                    PhoneData.ixOpen = false
                    PhoneData.ixTabs = emptyList(); PhoneData.ixTargetName = ""
                    PhoneData.ixTarget = ""
                    PhoneData.ixAt = System.currentTimeMillis()
                    PhoneNet.send("""{"t":"interact.open","uuid":"${PhoneData.lookUuid}"}""")
                    client.method_1507(InteractMenuScreen())
                }
            }
            // Reopen the connect screen while linking is needed and in a world.
            if (PhoneData.linkNeeded && client.field_1687 != null && client.field_1755 == null) {
                client.method_1507(ConnectScreen())
            }
            // Vehicle offer: show it on the phone once.
            if (PhoneData.enabled && PhoneData.vehOffer != null && !vehOfferShown &&
                client.field_1755 == null) { vehOfferShown = true; client.method_1507(PhoneScreen()) }
            // Resetting when the offer is gone lets the next offer open the phone again.
            if (PhoneData.vehOffer == null) vehOfferShown = false

            // Call tones: ringback while dialing, ringtone while ringing;
            // any other state silences.
            if (PhoneData.enabled) when (PhoneData.callState) {
                "dial" -> { if (callToneTick % 40 == 0) Sfx.ringback(); callToneTick++ }
                "ring" -> { if (callToneTick % 60 == 0) Sfx.ringtone(); callToneTick++ }
                else -> { callToneTick = 0; Sfx.stopRinging() }
            }

            // Character creation and server-requested appearance/shop screens.
            if (PhoneData.enabled && PhoneData.charCreateActive && client.field_1755 == null) {
                client.method_1507(EscapeScreen("create", true))
            } else if (PhoneData.enabled && PhoneData.appearanceOpen.isNotEmpty() && client.field_1755 == null) {
                val kind = PhoneData.appearanceOpen
                PhoneData.appearanceOpen = ""
                // Unknown kinds are dropped; the field is cleared first so a bad value does not
                // retry every tick.
                if (kind in setOf("clothing", "hair", "face"))
                    client.method_1507(EscapeScreen(kind, false))
            } else if (PhoneData.enabled && PhoneData.furnitureShopOpen && client.field_1755 == null) {
                PhoneData.furnitureShopOpen = false
                client.method_1507(FurnitureShopScreen())
                PhoneNet.request("furniture")
            } else if (PhoneData.enabled && PhoneData.supermarketShopOpen && client.field_1755 == null) {
                PhoneData.supermarketShopOpen = false
                client.method_1507(SupermarketScreen())
                PhoneNet.request("supermarket")
            }

            // Pending handshake request (within 18 s): show the popup.
            if (PhoneData.enabled && PhoneData.handshakeFrom.isNotEmpty() &&
                System.currentTimeMillis() - PhoneData.handshakeAt < 18000 &&
                client.field_1755 == null) {
                client.method_1507(HandshakeRequestScreen())
            }

            // Keep the look-target synced while walking about.
            if (PhoneData.enabled && client.field_1755 == null) updateLookTarget(client)

            // Funk key: held push-to-talk while a channel is on.
            if (PhoneData.enabled) {
                val onCh = PhoneData.funkCh != "off"
                // Resolve the bound key live, falling back to the default.
                val kc = try { KeyBindingHelper.getBoundKeyOf(funkKey).method_1444() } catch (_: Throwable) { GLFW.GLFW_KEY_CAPS_LOCK }
                // With the channel off the key counts as released, which also ends an ongoing
                // transmission.
                val down = onCh && try {
                    class_3675.method_15987(client.method_22683(), kc)
                } catch (_: Throwable) { false }
                VoiceManager.funkHeld = down
                // Only edges are sent to the server and played as radio clicks.
                if (down != funkWas) {
                    funkWas = down
                    PhoneData.funkTx = down
                    Sfx.radio(down)
                    PhoneNet.send(JsonObject().apply {
                        addProperty("t", "funk.tx"); addProperty("on", down)
                    }.toString())
                }
            }

            // Push-to-talk: the configured key or mouse button, read directly.
            val pttHeld = if (PhoneData.enabled && VoiceConfig.pushToTalk) try {
                if (VoiceConfig.pttMouse) {
                    val h = GLFW.glfwGetCurrentContext()
                    // A missing GL context (handle 0) counts as not pressed.
                    h != 0L && GLFW.glfwGetMouseButton(h, VoiceConfig.pttKey) == GLFW.GLFW_PRESS
                } else class_3675.method_15987(client.method_22683(), VoiceConfig.pttKey)
            } catch (_: Throwable) { false } else false
            VoiceManager.pttHeld = pttHeld

            // Mute and deafen keys toggle on press, only without a screen.
            val noScreen = PhoneData.enabled && client.field_1755 == null
            // A negative key code means unbound; mute and deafen act on the press edge only.
            val muteDown = noScreen && VoiceConfig.muteKey >= 0 &&
                voiceBindDown(client, VoiceConfig.muteKey, VoiceConfig.muteMouse)
            if (muteDown && !voiceMuteWas) VoiceManager.toggleSelfMute()
            voiceMuteWas = muteDown
            val deafenDown = noScreen && VoiceConfig.deafenKey >= 0 &&
                voiceBindDown(client, VoiceConfig.deafenKey, VoiceConfig.deafenMouse)
            if (deafenDown && !voiceDeafenWas) VoiceManager.toggleDeafen()
            voiceDeafenWas = deafenDown

            // push voice capture/decode/playback
            VoiceManager.tick()

            // Auto-open the phone once on an incoming ring, unless a screen is
            // open or the phone/camera is pinned while walking.
            if (PhoneData.enabled && PhoneData.callState == "ring") {
                if (!ringAutoOpened && client.field_1755 == null &&
                    !PhoneScreen.walkPinned && !CameraScreen.walkPinned) {
                    ringAutoOpened = true
                    try { client.method_1507(PhoneScreen()) } catch (_: Throwable) {}
                }
            } else ringAutoOpened = false

            // Video call while dialing or active: open the call camera screen
            // over no screen or the phone/call screens.
            if (PhoneData.enabled && PhoneData.callVideo &&
                (PhoneData.callState == "dial" || PhoneData.callState == "active") &&
                !CameraScreen.callSelfieActive()) {
                val ccur = client.field_1755
                // Only replaces no screen or the phone and call screens, so other MRP screens are
                // not interrupted by the video call camera.
                if (ccur == null || ccur is PhoneScreen || ccur is CallScreen || ccur is VideoCallScreen) {
                    val vp = PhoneData.callPeerUuid
                    val vn = PhoneData.callOther.ifBlank { "Anruf" }
                    try { client.method_1507(CameraScreen.forCall(vp, vn)) } catch (_: Throwable) {}
                }
            }

            // Video call: switch to the speaker once the call is active.
            if (PhoneData.callVideo && PhoneData.callState == "active" &&
                !PhoneData.callSpeaker && !videoSpeakerSent) {
                videoSpeakerSent = true
                try {
                    PhoneNet.send("""{"t":"call.speaker"}""")
                } catch (_: Throwable) {}
            }
            // Resetting only on "none" means one speaker request per call, even if the state
            // returns to active.
            if (PhoneData.callState == "none") videoSpeakerSent = false

            // Alt: pin the phone/camera while walking and bring it back, or
            // suspend an MRP screen and restore it.
            if (PhoneData.enabled) {
                val altDown = try {
                    class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_ALT) ||
                        class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_ALT)
                } catch (_: Throwable) { false }
                val cur = client.field_1755
                // Alt acts on the press edge; the branches are exclusive and checked in order, so
                // the phone pin wins over the camera pin.
                if (altDown && !altWas) {
                    if (cur is PhoneScreen) {
                        PhoneScreen.pinnedInstance = cur
                        PhoneScreen.walkPinned = true
                        client.method_1507(null)
                    } else if (cur == null && PhoneScreen.walkPinned) {
                        PhoneScreen.walkPinned = false
                        val inst = PhoneScreen.pinnedInstance
                        PhoneScreen.pinnedInstance = null
                        // A missing stored instance falls back to a fresh phone screen.
                        client.method_1507(inst ?: PhoneScreen())
                    } else if (cur is CameraScreen) {
                        CameraScreen.pinnedInstance = cur
                        CameraScreen.walkPinned = true
                        client.method_1507(null)
                    } else if (cur == null && CameraScreen.walkPinned) {
                        CameraScreen.walkPinned = false
                        val inst = CameraScreen.pinnedInstance
                        CameraScreen.pinnedInstance = null
                        client.method_1507(inst ?: CameraScreen())
                    } else if (cur != null && cur !is PhoneScreen && isModScreen(cur)) {
                        suspendedModScreen = cur
                        client.method_1507(null)
                    } else if (cur == null && suspendedModScreen != null) {
                        val s = suspendedModScreen
                        suspendedModScreen = null
                        client.method_1507(s)
                    }
                }
                altWas = altDown
                // Another screen opened: drop the pins and the suspended screen.
                if (PhoneScreen.walkPinned && cur != null && cur !is PhoneScreen) {
                    PhoneScreen.walkPinned = false
                    PhoneScreen.pinnedInstance?.let {
                        try { PhoneNet.close() } catch (_: Throwable) {}
                    }
                    PhoneScreen.pinnedInstance = null
                }
                // Identity comparison: only the exact suspended instance being shown again keeps
                // it.
                if (suspendedModScreen != null && cur != null && cur !== suspendedModScreen) {
                    suspendedModScreen = null
                }
                if (CameraScreen.walkPinned && cur != null && cur !is CameraScreen) {
                    CameraScreen.walkPinned = false
                    CameraScreen.pinnedInstance?.let {
                        try { it.releaseView(); it.restoreCam() } catch (_: Throwable) {}
                    }
                    CameraScreen.pinnedInstance = null
                }
            }

            // Hold F: radial quick menu; releasing picks the hovered slice.
            if (PhoneData.enabled) {
                val fDown = try {
                    class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_F)
                } catch (_: Throwable) { false }
                // The radial menu opens only from no screen; radialOpen tracks the hold so it
                // opens once per press.
                if (fDown && !radialOpen && client.field_1755 == null) {
                    radialOpen = true
                    client.method_1507(RadialScreen.main(::onRadialSelect))
                } else if (!fDown && radialOpen) {
                    radialOpen = false
                    // If the radial screen was closed some other way, nothing is selected and no
                    // action runs.
                    val selected = (client.field_1755 as? RadialScreen)?.currentHover()
                    val sub = selected?.let { submenuFor(it) }
                    // Slice hat ein Untermenue? → drillen. Sonst ausfuehren.
                    if (sub != null) client.method_1507(sub)
                    else if (client.field_1755 is RadialScreen) {
                        selected?.let { onSelfAction(it) }
                        client.method_1507(null)
                    }
                }
                // B: point, without a screen open.
                val bDown = try {
                    class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_B)
                } catch (_: Throwable) { false }
                if (bDown && !bWasDown && client.field_1755 == null) onSelfAction("point")
                bWasDown = bDown
            }
        }
    }

    /** MRP screens that Alt can suspend and restore. */
    private fun isModScreen(s: class_437): Boolean = s is MapScreen ||
        s is TabletScreen || s is AppearanceScreen || s is AppearancePickerScreen

    /** A voice bind read directly (keyboard or mouse button), false on error. */
    private fun voiceBindDown(client: class_310, code: Int, mouse: Boolean): Boolean = try {
        if (mouse) {
            val h = GLFW.glfwGetCurrentContext()
            h != 0L && GLFW.glfwGetMouseButton(h, code) == GLFW.GLFW_PRESS
        } else class_3675.method_15987(client.method_22683(), code)
    } catch (_: Throwable) { false }

    // ── Radial quick menu ──
    private fun onRadialSelect(id: String) {
        submenuFor(id)?.let { mc().method_1507(it); return }   // Tanzen/Hinlegen drillen
        onSelfAction(id)
    }
    private fun submenuFor(id: String): class_437? = when (id) {
        "dance" -> RadialScreen.dances(::onSelfAction)
        "lie" -> RadialScreen.lies(::onSelfAction)
        else -> null
    }
    private fun onSelfAction(id: String) {
        // Empty ids and "cancel" are swallowed so closing the menu sends nothing.
        if (id.isEmpty() || id == "cancel") return
        PhoneNet.send(JsonObject().apply {
            addProperty("t", "selfaction"); addProperty("id", id)
        }.toString())
    }

    /** Player best in the aim cone within 6 blocks; tells the server on change and every 15 ticks. */
    private fun updateLookTarget(client: class_310) {
        val me = client.field_1724 ?: return
        val world = client.field_1687 ?: return
        val eye = me.method_33571()
        val look = me.method_5828(1f)
        // Only players within about 31 degrees of the view direction qualify (cosine above 0.86);
        // the nearest to the crosshair line wins, not the nearest in distance.
        var best: class_1657? = null; var bestDot = 0.86
        for (p in world.method_18456()) {
            if (p.method_5667() == me.method_5667() || !p.method_5805()) continue
            // Aim at 60 percent of the target's height, roughly the chest, so a player standing on
            // a slope is still picked up.
            val to = p.method_73189().method_1031(0.0, p.method_17682() * 0.6, 0.0).method_1020(eye)
            val dist = to.method_1033()
            // Closer than 0.4 blocks the direction vector becomes unstable, beyond 6 blocks the
            // target is out of interaction range.
            if (dist > 6.0 || dist < 0.4) continue
            val dot = to.method_1029().method_1026(look)
            if (dot > bestDot) { bestDot = dot; best = p }
        }
        val tgt = best?.method_5667()?.toString() ?: ""
        lookTick++
        if (tgt != PhoneData.lastLookSent || (tgt.isNotEmpty() && lookTick % 15 == 0)) {
            PhoneData.lastLookSent = tgt
            PhoneNet.send(JsonObject().apply {
                addProperty("t", "look"); if (tgt.isNotEmpty()) addProperty("uuid", tgt)
            }.toString())
            // The server's look answer sets lookUuid; clearing it locally on loss keeps the G key
            // from opening a menu on a player who is no longer looked at.
            if (tgt.isEmpty()) PhoneData.lookUuid = ""
        }
    }

    fun mc(): class_310 = class_310.method_1551()

    /**
     * Unbind every Iris / shader-mod key mapping: its default is set to no key,
     * and any bound key is cleared; the key map and options are saved on change.
     */
    private fun clearShaderModKeys(client: class_310) {
        if (!IrisBridge.installed) return
        val options = client.field_1690 ?: return
        val none = class_3675.field_16237
        var changed = false
        for (km in options.field_1839) {
            if (!IrisBridge.isShaderModKey(km)) continue
            try { (km as KeyMappingAccessor).mrp_setDefaultKey(none) } catch (_: Throwable) {}
            // Compare the bound key code to the no-key code so options are saved only when
            // something was actually unbound.
            if (km.method_1428() != none.method_1441()) { km.method_1422(none); changed = true }
        }
        if (changed) {
            class_304.method_1426()
            try { options.method_1640() } catch (_: Throwable) {}
        }
    }
}
