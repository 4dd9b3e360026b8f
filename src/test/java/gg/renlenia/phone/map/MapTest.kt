/*
 * Exercises the city map screen. M opens it and requests map.full and map.image, and server
 * messages then fill in markers, gang zones, safe zones and the city image. Right-clicks at world
 * positions open a context menu whose entries send map.nav, map.tp or map.nav.stop, or edit
 * MapFavorites. at() turns world coordinates into GUI pixels so every click lands on a known
 * point.
 */
package gg.renlenia.phone.map

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.render.MinimapPipState
import gg.renlenia.phone.ui.MapFavorites
import gg.renlenia.phone.ui.MapScreen
import host.Launcher
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.hypot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The city map (M): markers, zones, the city image, the context menu with waypoint and favourites. */
class MapTest {

    /**
     * The player stands at 0.5, 0.5. Polizeiwache at 20, 10 is the POI that the context-menu test
     * right-clicks.
     */
    private val markers = """{"t":"map.full","x":0.5,"z":0.5,"yaw":0,"markers":[{"x":20,"z":10,"name":"Polizeiwache","cat":"polizei"},
        {"x":-30,"z":5,"name":"Bank","cat":"bank"}]}"""
    /**
     * pts is a flat list of x, z pairs forming a 40 × 40 square from −50 to −10. Its centre cx, cz
     * of −30, −30 is where the hover check points. defenses 1 and income 100 feed the tooltip
     * lines.
     */
    private val zones = """{"t":"gw.zones","zones":[{"id":"z1","name":"Hafen","world":"world","pts":[-50,-50,-10,-50,-10,-10,-50,-10],
        "cx":-30,"cy":64,"cz":-30,"owner":"Bloods","color":"#FF0000","since":0,"defenses":1,"income":100,"contested":false}]}"""

    /** GUI position of world point x, z on the freshly opened map (centred on the player at 0.5, 0.5). */
    private fun Launcher.at(x: Double, z: Double): Pair<Double, Double> {
        // Needs an open screen; the !! throws otherwise.
        val s = client.field_1755!!
        // Pixels per block: the map fits about 90 blocks into field_22790 less 23 px. With a
        // field_22790 of 360 that is 337 / 90 ≈ 3.74.
        val scale = (s.field_22790 - 23) / 90.0
        // Subtracts 0.5 because the map is centred on the player. For example, at(0.5, 20.5) lies
        // 20 × scale below the middle.
        return s.field_22789 / 2 + (x - 0.5) * scale to s.field_22790 / 2 + (z - 0.5) * scale
    }

    private fun Launcher.rightClick(x: Double, z: Double) { val (sx, sy) = at(x, z); click(sx, sy, 1) }

    @Test
    fun `M opens the map with the server's markers, zones and city image, and a right-click sets the waypoint the HUD points to`() {
        val l = TestHost.session()
        l.press("M")
        assertTrue(l.client.field_1755 is MapScreen)
        assertEquals(listOf(1, 1), listOf("map.full", "map.image").map { TestHost.sent(it).size })
        // An 8 × 8 black PNG, base64-encoded below, is enough for the screen to register the
        // mrp_phone:citymap texture.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        l.server(markers)
        l.server(zones)
        l.server("""{"t":"safe.zones","zones":[{"x":40,"z":40,"r":15}]}""")
        l.server("""{"t":"map.image","img":"${Base64.getEncoder().encodeToString(png.toByteArray())}","minX":-64,"minZ":-64,"bpp":16,"w":8,"h":8}""")
        assertTrue(l.texts(false).containsAll(listOf("Polizeiwache", "Bank", "Hafen", "Bloods", "Sichere Zone")))
        assertTrue(l.frame.ops.any { it.kind == "texture" && it.text == "mrp_phone:citymap" })

        l.rightClick(0.5, 20.5)
        TestHost.clickText("Wegpunkt setzen")
        val nav = TestHost.sent("map.nav").single()
        // A click lands on a whole pixel, so the world z it maps back to may miss 20.5 by a
        // fraction of a block; 0.5 is the allowed slack.
        assertEquals(20.5, nav["z"].asDouble, 0.5)
        l.press("M")
        assertNull(l.client.field_1755)
        // The HUD shows the whole-metre distance from the player, so a waypoint at 0.5, 20.5 reads
        // 20 m.
        val dist = hypot(nav["x"].asDouble - 0.5, nav["z"].asDouble - 0.5).toInt()
        assertTrue(l.texts(true).containsAll(listOf("Wegpunkt • $dist m", "$dist m")))
    }

    @Test
    fun `the menu marks and removes favourites, names POIs, offers teleport to staff, clears the waypoint, and Esc closes it first`() {
        // staff true is what makes the teleport entry appear.
        val l = TestHost.session(markers, zones, """{"t":"state","staff":true}""")
        l.press("M")
        l.rightClick(10.0, -20.0)
        TestHost.clickText("Als Favorit markieren")
        // A new favourite takes the clicked spot and the default name Favorit.
        assertEquals(listOf(MapFavorites.Fav(10.0, -20.0, "Favorit")), MapFavorites.all())
        // Closing and reopening shows that the favourite outlives the screen instance.
        l.press("M"); l.press("M")
        assertTrue("Favorit" in l.texts(false))
        l.rightClick(10.0, -20.0)
        TestHost.clickText("Favorit entfernen")
        assertTrue(MapFavorites.all().isEmpty())

        l.rightClick(20.0, 10.0)
        assertTrue(l.texts(false).containsAll(listOf("Polizeiwache", "Hierhin teleportieren")))
        TestHost.clickText("Hierhin teleportieren")
        assertEquals(20.0, TestHost.sent("map.tp").single()["x"].asDouble)
        l.rightClick(20.0, 10.0)
        TestHost.clickText("Wegpunkt setzen")
        // A waypoint set on a POI is labelled with the POI's name.
        assertEquals("Polizeiwache", TestHost.sent("map.nav").single()["label"].asString)
        l.rightClick(0.0, 0.0)
        TestHost.clickText("Aktuellen Wegpunkt entfernen")
        assertEquals(1, TestHost.sent("map.nav.stop").size)
        // Removing the waypoint also clears PhoneData.navActive.
        assertFalse(PhoneData.navActive)

        // Hovering the zone centre and drawing a frame brings up its tooltip, with the owner's
        // defenses and income.
        l.at(-30.0, -30.0).let { (x, y) -> l.client.mouseX = x; l.client.mouseY = y }
        l.frame()
        assertTrue(l.texts(false).containsAll(listOf("⚑ Hafen", "1× erfolgreich verteidigt", "100 $ / Tag in die Fraktionskasse")))
        l.rightClick(0.0, 0.0)
        // The first Escape closes only the open menu; the second closes the map.
        l.press("ESCAPE")
        assertTrue(l.client.field_1755 is MapScreen && "Wegpunkt setzen" !in l.texts(false))
        l.press("ESCAPE")
        assertNull(l.client.field_1755)
    }

    @Test
    fun `the 3D view draws the city-wide mesh built from the shipped snapshot`() {
        val l = TestHost.session()
        l.press("M")
        TestHost.clickText("3D-Karte")
        val full = { l.pipDrawn.any { it is MinimapPipState && it.fullCity } }
        // Polls at most 100 times, each a 20 ms sleep plus one tick, because the city-wide mesh
        // shows up only after a while.
        repeat(100) { if (!full()) { Thread.sleep(20); l.tick(1) } }
        // The result is kept before switching back, so the 2D reset runs even when the assertion
        // then fails.
        val shown = full()
        TestHost.clickText("2D-Karte") // back to 2D, as the other tests expect
        l.press("M")
        assertTrue(shown)
    }
}
