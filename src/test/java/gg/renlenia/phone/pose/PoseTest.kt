/*
 * Drives the client's pose, selfie, mouth and emote state with JSON messages sent into one test
 * session, and checks the shared state objects after each message. Each test uses two players from
 * the session's world: the own player and the first other one, whose id `o` is put into the
 * messages. The call-pose test builds a fresh animation stack for each player by firing the
 * registration event itself, then reads layer 2000 of that stack. A message sent later must
 * therefore reach that same layer object.
 */
package gg.renlenia.phone.pose

import com.zigythebird.playeranim.api.PlayerAnimationAccess
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer
import gg.renlenia.phone.EmoteHideState
import gg.renlenia.phone.TestHost
import gg.renlenia.phone.anim.CallPoseAnimation
import gg.renlenia.phone.ui.MouthState
import gg.renlenia.phone.ui.SelfiePoseState
import net.minecraft.class_742
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PoseTest {
    private val l = TestHost.session()
    private val me = l.client.field_1724
    /**
     * This is the first player in the world that is not the own one, so the session must hold at
     * least two players or `first` throws.
     */
    private val other = l.client.field_1687.method_18456().first { it !== me } as class_742
    private val o = other.method_5667()

    /** The layer the animation library would build for [p]: it fires the event with the player's new stack. */
    private fun callLayer(p: class_742) = PlayerAnimationAccess.AnimationStack().also {
        // The event's listeners put their layers into the new stack, so the layer read at 2000 is
        // the one registered for `p`. The cast fails if no ModifierLayer sits there.
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.invoker().registerAnimation(p, it)
    }.layers[2000] as ModifierLayer<*>

    @Test
    fun `the call pose layer registered for each player follows the reported poses and the own call`() {
        val layer = callLayer(other)
        assertInstanceOf(CallPoseAnimation::class.java, layer.animation)
        assertFalse(layer.isActive)
        // Being listed under `ear` is what turns the layer on; `hand` is empty here.
        l.server("""{"t":"phone.pose","ear":["$o"],"hand":[]}""")
        assertTrue(layer.isActive)
        // A message without `ear` clears the ear set, so the layer goes off. The non-UUID entry
        // does not stop the message from being applied.
        l.server("""{"t":"phone.pose","hand":["$o","kaputt"]}""")    // in the hand is not the call pose
        assertFalse(layer.isActive)
        l.server("""{"t":"phone.pose","ear":["$o"],"hand":["$o"]}""")  // both: the ear wins
        assertTrue(layer.isActive)
        val mine = callLayer(me)
        assertFalse(mine.isActive)
        // The own layer follows the call message instead of the pose lists, and an active call
        // turns it on.
        l.server("""{"t":"call","state":"active","other":"Eva"}""")
        assertTrue(mine.isActive)
        // Speaker mode during an active call turns the own layer off again.
        l.server("""{"t":"call","state":"active","speaker":true}""")
        assertFalse(mine.isActive)
        // This leaves the call state at none.
        l.server("""{"t":"call","state":"none"}""")
    }

    @Test
    fun `camera selfie replaces the posing players, and a video call makes the own player pose`() {
        // The selfie list replaces the whole set of posing players; the non-UUID entry is dropped
        // while `o` still counts.
        l.server("""{"t":"camera.selfie","uuids":["kaputt","$o"]}""")
        assertTrue(SelfiePoseState.isPosing(o))
        // An empty list clears every poser.
        l.server("""{"t":"camera.selfie","uuids":[]}""")
        assertFalse(SelfiePoseState.isPosing(o))
        assertFalse(SelfiePoseState.isPosing(me.method_5667()))
        // A ringing video call makes the own player pose even though no selfie message names it.
        l.server("""{"t":"call","state":"ring","video":true}""")
        assertTrue(SelfiePoseState.isPosing(me.method_5667()))
        l.server("""{"t":"call","state":"none","video":false}""")
        assertFalse(SelfiePoseState.isPosing(me.method_5667()))
    }

    @Test
    fun `mouth marks talkers with their style, holds them briefly after they stop, and keeps chosen styles`() {
        // `talking` maps a player id to a mouth style; the non-UUID key is ignored.
        l.server("""{"t":"mouth","talking":{"$o":"voll","kaputt":"breit"}}""")
        assertTrue(MouthState.isTalking(o))
        assertEquals("voll", MouthState.styleOf(o))
        l.server("""{"t":"mouth","talking":{}}""")
        assertTrue(MouthState.isTalking(o))               // within the 200 ms hold
        // The 250 ms sleep outlasts the hold, so this test runs on wall-clock time and would fail
        // if the hold were longer than 250 ms.
        Thread.sleep(250)
        assertFalse(MouthState.isTalking(o))
        assertEquals("standard", MouthState.styleOf(o))   // not a chosen style: gone with the talker
        // A style listed under `styles` is kept as the chosen one and outlives the talking entry
        // once the hold ends.
        l.server("""{"t":"mouth","talking":{"$o":"voll"},"styles":{"$o":"kantig"}}""")
        l.server("""{"t":"mouth","talking":{}}""")
        Thread.sleep(250)
        assertFalse(MouthState.isTalking(o))
        assertEquals("kantig", MouthState.styleOf(o))
        assertFalse(MouthState.isTalking(me.method_5667()))
    }

    @Test
    fun `emote hides and shows a player, and a bad uuid changes nothing`() {
        l.server("""{"t":"emote","uuid":"$o","hidden":true}""")
        assertTrue(EmoteHideState.isHidden(o))
        // A message without `hidden` leaves the hidden state as it is.
        l.server("""{"t":"emote","uuid":"$o"}""")
        assertTrue(EmoteHideState.isHidden(o))
        l.server("""{"t":"emote","uuid":"$o","hidden":false}""")
        assertFalse(EmoteHideState.isHidden(o))
        l.server("""{"t":"emote","uuid":"kaputt","hidden":true}""")  // reported as a client error
        // An empty EMOTING shows two things: `hidden: false` removed `o`'s entry, and the bad id
        // added none.
        assertTrue(EmoteHideState.EMOTING.isEmpty())
        // A valid message after the error is still applied.
        l.server("""{"t":"emote","uuid":"$o","hidden":true}""")
        assertTrue(EmoteHideState.isHidden(o))
    }
}
