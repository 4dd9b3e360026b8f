// Stand-in for Minecraft's ConnectScreen (intermediary class_412). There is no game server to reach here: the
// screen shows where it connects and waits; the host completes the connection by joining its world.
package net.minecraft;

public class class_412 extends class_437 {
    public final class_437 parent;
    public final class_639 address;
    public class_2561 field_2413; // status

    private class_412(class_437 parent, class_639 address) {
        super(class_2561.method_43471("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.field_2413 = class_2561.method_43470("Verbinde mit " + address.host() + "…");
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay, class_9112 cookies) { // connect
        client.method_1507(new class_412(parent, address));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_2413, field_22789 / 2, field_22790 / 2 - 20, -1);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
