// Stand-in for Minecraft's NativeImage (intermediary class_1011): an RGBA image in memory, pixels as ABGR ints
// (0xAABBGGRR), read from and written to PNG with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width, height;
    private final int[] abgr;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.abgr = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException { // read
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("Not an image");
        class_1011 img = new class_1011(b.getWidth(), b.getHeight(), false);
        for (int y = 0; y < img.height; y++) for (int x = 0; x < img.width; x++) img.abgr[y * img.width + x] = swap(b.getRGB(x, y));
        return img;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException { return method_4309(new ByteArrayInputStream(bytes)); } // read

    /** ARGB <-> ABGR: red and blue change places. */
    private static int swap(int c) { return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16); }

    public int method_4307() { return width; } // getWidth
    public int method_4323() { return height; } // getHeight
    /**
     * No bounds check: x past the width reads the next row, where NativeImage throws.
     */
    public int method_4315(int x, int y) { return abgr[y * width + x]; } // getColor
    public void method_4305(int x, int y, int color) { abgr[y * width + x] = color; } // setColor
    public int[] method_48463() { return abgr.clone(); } // copyPixelsAbgr

    /** Scales the region (x, y, w, h) of this image onto the whole of target, nearest pixel. */
    public void method_4300(int x, int y, int w, int h, class_1011 target) { // resizeSubRectTo
        for (int ty = 0; ty < target.height; ty++) for (int tx = 0; tx < target.width; tx++)
            target.abgr[ty * target.width + tx] = method_4315(x + tx * w / target.width, y + ty * h / target.height);
    }

    public void method_4314(Path path) throws IOException { // writeTo
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) b.setRGB(x, y, swap(abgr[y * width + x]));
        ImageIO.write(b, "png", path.toFile());
    }

    /**
     * Frees nothing; pixels stay readable after close, unlike NativeImage.
     */
    @Override public void close() { }
}
