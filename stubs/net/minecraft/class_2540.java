// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): bytes written at the end, read from the front.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class class_2540 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] data;
    private int readerIndex;

    /**
     * Minecraft's class wraps a Netty ByteBuf passed in; this stub owns its own growing byte
     * buffer.
     */
    public class_2540() { }

    public class_2540(byte[] bytes) { out.writeBytes(bytes); }

    private byte[] data() {
        if (data == null || data.length != out.size()) data = out.toByteArray();
        return data;
    }

    public class_2540 method_52983(byte[] bytes) { out.writeBytes(bytes); return this; } // writeBytes
    public int readableBytes() { return out.size() - readerIndex; }

    public class_2540 method_52979(byte[] dst) { // readBytes
        if (dst.length > readableBytes()) throw new IndexOutOfBoundsException("readBytes " + dst.length + " > " + readableBytes());
        System.arraycopy(data(), readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    /** Everything not yet read. */
    public byte[] readAll() {
        byte[] b = Arrays.copyOfRange(data(), readerIndex, out.size());
        readerIndex = out.size();
        return b;
    }
}
