package gg.renlenia.phone.ui

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import net.minecraft.class_1011

/**
 * JPEG codec between Minecraft [class_1011] images and byte arrays, using AWT/ImageIO.
 */
object VideoCodec {

    /** ABGR Minecraft [class_1011] → JPEG bytes, or null on failure. */
    fun encodeJpeg(img:class_1011, quality:Float):ByteArray? = runCatching {
        val w = img.method_4307(); val h = img.method_4323()
        // An empty image would make zero-sized buffers that the JPEG writer cannot use, so it is
        // reported as null.
        if (w <= 0 || h <= 0) return@runCatching null
        // class_1011.method_48463 is ABGR (0xAABBGGRR in an int) → convert to RGB.
        val src = img.method_48463()
        val rgb = IntArray(w * h)
        for (i in src.indices) {
            val v = src[i]
            // Example: 0xFF3322AA (ABGR) gives r=0xAA, g=0x22, b=0x33, packed as 0xAA2233; alpha
            // is dropped.
            val r = v and 0xFF; val g = (v ushr 8) and 0xFF; val b = (v ushr 16) and 0xFF
            rgb[i] = (r shl 16) or (g shl 8) or b
        }
        val bi = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        bi.setRGB(0, 0, w, h, rgb, 0, w)

        // next() throws if no JPEG writer exists; runCatching turns that into a null result.
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            // Quality is clamped to 0.1..0.95 whatever the caller passes.
            compressionQuality = quality.coerceIn(0.1f, 0.95f)
        }
        val baos = ByteArrayOutputStream(8 * 1024)
        ImageIO.createImageOutputStream(baos).use { ios ->
            writer.output = ios
            writer.write(null, IIOImage(bi, null, null), param)
        }
        // The writer is disposed only on success; a thrown write skips this line.
        writer.dispose()
        baos.toByteArray()
    }.getOrNull()

    /** JPEG bytes → ABGR Minecraft [class_1011], or null if undecodable. */
    fun decodeToNative(jpeg:ByteArray):class_1011? = runCatching {
        // ImageIO.read returns null for data it cannot decode, which is passed on as null.
        val bi = ImageIO.read(ByteArrayInputStream(jpeg)) ?: return@runCatching null
        val w = bi.width; val h = bi.height
        if (w <= 0 || h <= 0) return@runCatching null
        val rgb = IntArray(w * h)
        bi.getRGB(0, 0, w, h, rgb, 0, w)
        val img = class_1011(w, h, false)
        for (y in 0 until h) for (x in 0 until w) {
            val v = rgb[y * w + x]
            val r = (v ushr 16) and 0xFF; val g = (v ushr 8) and 0xFF; val b = v and 0xFF
            // Minecraft stores ABGR (0xAABBGGRR): OPAQUE alpha = 0xFF000000.
            img.method_4305(x, y, (0xFF shl 24) or (b shl 16) or (g shl 8) or r)
        }
        img
    }.getOrNull()
}
