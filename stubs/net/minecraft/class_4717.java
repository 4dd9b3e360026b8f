// Stand-in for Minecraft's ChatInputSuggestor (intermediary class_4717): command completion needs the
// server's command tree, which is not here, so it never has a suggestion to show or take.
package net.minecraft;

public class class_4717 {
    public class_4717(class_310 client, class_437 owner, class_342 textField, class_327 textRenderer, boolean slashOptional,
                      boolean suggestingWhenEmpty, int inWindowIndexOffset, int maxSuggestionSize, boolean chatScreenSized, int color) { }

    public void method_23933(boolean windowActive) { } // setWindowActive
    public void method_23934() { } // refresh
    public void method_23923(class_332 context, int mouseX, int mouseY) { } // render
    public boolean method_23924(class_11908 input) { return false; } // keyPressed
    public boolean method_23922(class_11909 click) { return false; } // mouseClicked
    public boolean method_23921(double amount) { return false; } // mouseScrolled
}
