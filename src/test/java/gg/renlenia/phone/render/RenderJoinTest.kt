/*
 * Checks three pieces of the client that the game calls into: the mouth and phone layers on the
 * player renderer, the 3D minimap drawn through picture-in-picture, and vehicle boxes added to
 * player collision. The layers get a render state built by hand, and their output is measured by
 * counting the vertices written into an immediate buffer source. The other two tests run a session
 * and read what it records: the drawn picture-in-picture states and the shapes VehicleCollision
 * adds to a list.
 */
package gg.renlenia.phone.render

import gg.renlenia.phone.MrpMouth
import gg.renlenia.phone.MrpPhonePose
import gg.renlenia.phone.TestHost
import gg.renlenia.phone.phys.VehicleCollision
import net.minecraft.class_10055
import net.minecraft.class_11659
import net.minecraft.class_1937
import net.minecraft.class_238
import net.minecraft.class_265
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_8113
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The parts that the game starts through a mixin or a registry: layers, picture-in-picture, collision. */
class RenderJoinTest {

    /** A player render state as the render-state mixin extends it. */
    private class State(val talking: Boolean, val pose: Int) : class_10055(), MrpMouth, MrpPhonePose {
        override fun `mrp$isMouthTalking`() = talking
        /**
         * The setters do nothing, so the layers see exactly the flags given to the constructor.
         */
        override fun `mrp$setMouthTalking`(talking: Boolean) {}
        override fun `mrp$mouthStyle`() = 0
        override fun `mrp$setMouthStyle`(style: Int) {}
        override fun `mrp$phonePose`() = pose
        override fun `mrp$setPhonePose`(pose: Int) {}
    }

    @Test
    fun `the mouth and phone layers draw on the player renderer only while talking or posing`() {
        val renderer = TestHost.launcher.client.method_1561().playerRenderer
        val layers = listOf(MouthLayer(renderer), PhonePoseLayer(renderer))
        // Runs both layers over one fresh buffer source and sums the vertices written across all
        // its buffers.
        fun vertices(state: State): Int {
            val consumers = class_4597.class_4598()
            // Both layers get the same state, so a nonzero total can come from either one.
            for (l in layers) l.method_4199(class_4587(), class_11659.into(consumers), 15728880, state, 0f, 0f)
            return consumers.vertices.values.sum()
        }
        assertEquals(0, vertices(State(talking = false, pose = 0)))
        // Talking at pose 0 writes exactly 4 vertices, which means the phone layer writes nothing
        // at pose 0.
        assertEquals(4, vertices(State(talking = true, pose = 0)))
        // Any nonzero pose makes the phone layer draw; the test checks only that the count is
        // positive.
        assertTrue(vertices(State(talking = false, pose = 1)) > 0)
    }

    @Test
    fun `the map screen's 3D minimap state reaches the registered picture-in-picture renderer`() {
        val l = TestHost.session()
        l.press("M")
        // The toggle is found by its label in the frame just drawn, so the map screen must already
        // be open.
        val toggle = l.frame.ops.first { it.text == "3D-Karte" }
        l.click(toggle.x + 2.0, toggle.y + 2.0, 0)
        // The test ticks before checking so that the minimap state has frames to be drawn in.
        l.tick(3)
        assertTrue(l.pipDrawn.any { it is MinimapPipState }, "MinimapPipState drawn by its renderer")
        assertTrue(l.guiVertices.vertices.values.sum() > 0)
        l.click(toggle.x + 2.0, toggle.y + 2.0, 0) // back to 2D, as the other tests expect
        l.press("M")
    }

    @Test
    fun `a parked vehicle model near the player adds its boxes to the player's collisions and a far one none`() {
        val l = TestHost.session()
        val world = l.client.field_1687!!
        // Both entities stand at ground height. The near one is at x 2.0, close to the player box
        // at x 0.2 to 0.8, and the far one is at x 60.5.
        val near = class_8113.class_8122(world).apply { method_5814(2.0, class_1937.GROUND.toDouble(), 0.5) }
        val far = class_8113.class_8122(world).apply { method_5814(60.5, class_1937.GROUND.toDouble(), 0.5) }
        world.addEntity(near); world.addEntity(far)
        // The models message ties each entity id to a body size; newlines are stripped before it
        // is sent.
        l.server("""{"t":"veh.models","models":[
            {"id":${near.method_5628()},"key":"car","bw":1.0,"bl":2.0,"bh":1.6},
            {"id":${far.method_5628()},"key":"car","bw":1.0,"bl":2.0,"bh":1.6}]}""".replace("\n", ""))
        val me = l.client.field_1724!!
        // The moving box is built by hand instead of being read from the player, so only its
        // position decides which vehicles count as near.
        val moving = class_238(0.2, 64.0, 0.2, 0.8, 65.8, 0.8)
        val out = ArrayList<class_265>()
        VehicleCollision.addShapes(out, moving, me)
        // The near vehicle adds two shapes, and the second check, with its bound of 10, keeps out
        // any shape from the far vehicle at x 60.5.
        assertEquals(2, out.size, "body and cabin of the near vehicle")
        assertTrue(out.all { it.box().field_1323 < 10 })
    }
}
