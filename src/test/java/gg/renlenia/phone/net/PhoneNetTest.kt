package gg.renlenia.phone.net

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.TestHost.sent
import gg.renlenia.phone.ui.MapScreen
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import net.minecraft.class_2960
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Server messages through the registered receiver, as the launcher delivers them, and what readers then show. */
class PhoneNetTest {

    @Test
    fun `hello enables the mod, state fills the HUD`() {
        val l = TestHost.launcher
        l.command("disconnect")
        l.join()
        assertFalse(PhoneData.enabled)
        assertTrue(l.texts(true).none { it.startsWith("$") })
        l.server("""{"t":"hello","enabled":true}""")
        l.server("""{"t":"state","balance":1200,"coins":7}""")
        val hud = l.texts(true)
        assertTrue("$ 1.200" in hud && "◆ 7" in hud, "$hud")
    }

    @Test
    fun `a base64 PNG city map becomes the texture the city map draws`() {
        val l = TestHost.session()
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        l.server("""{"t":"map.image","img":"${Base64.getEncoder().encodeToString(png)}","minX":-100,"minZ":-50,"bpp":2.0,"w":200,"h":100}""")
        l.tick(1)
        val id = class_2960.method_60655("mrp_phone", "citymap")
        assertEquals(id, PhoneData.cityMapLoc)
        assertTrue(id in l.client.method_1531().textures)
        l.press("M")
        assertTrue(l.client.field_1755 is MapScreen)
        assertTrue(l.frame.ops.any { it.kind == "texture" && it.text == id.toString() })
        l.press("M")
    }

    @Test
    fun `an unknown kind, a wrongly typed key or a broken image change nothing`() {
        val l = TestHost.session("""{"t":"state","balance":1200,"rpName":"Max"}""")
        val minX = PhoneData.cityMapMinX
        l.server("""{"t":"no.such.kind","balance":5}""")
        l.server("""{"t":"state","balance":"viel","rpName":{"x":1}}""")
        l.server("""{"t":"map.image","img":"not base64!","minX":12345}""")
        l.server("""not json""")
        assertEquals(1200L, PhoneData.balance)
        assertEquals("Max", PhoneData.rpName)
        assertEquals(minX, PhoneData.cityMapMinX)
    }

    @Test
    fun `send drops a payload over 32000 bytes and sends one at the limit`() {
        TestHost.session()
        val pad = { n: Int -> """{"t":"big","p":"${"x".repeat(n - 18)}"}""" }
        PhoneNet.send(pad(32001))
        assertTrue(sent("big").isEmpty())
        PhoneNet.send(pad(32000))
        assertEquals(1, sent("big").size)
    }
}
