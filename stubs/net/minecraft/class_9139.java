// Stand-in for Minecraft's PacketCodec (intermediary class_9139): writes a value to a buffer and reads it back.
package net.minecraft;

public interface class_9139<B, V> {
    V method_56426(B buf); // decode
    void method_56425(B buf, V value); // encode

    static <B, V> class_9139<B, V> method_56437(class_9142<B, V> encoder, class_9141<B, V> decoder) { // of
        return new class_9139<>() {
            public V method_56426(B buf) { return decoder.decode(buf); }
            public void method_56425(B buf, V value) { encoder.encode(buf, value); }
        };
    }
}
