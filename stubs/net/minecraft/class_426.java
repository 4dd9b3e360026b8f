// Stand-in for Minecraft's LanguageOptionsScreen (intermediary class_426): the game's own language list.
package net.minecraft;

public class class_426 extends class_437 {
    private final class_437 parent;
    private final class_1076 languages;

    public class_426(class_437 parent, class_315 options, class_1076 languages) {
        super(class_2561.method_43471("options.language.title"));
        this.parent = parent;
        this.languages = languages;
    }

    @Override
    protected void method_25426() {
        int y = 40;
        for (var e : languages.method_4665().entrySet()) {
            String code = e.getKey();
            // A press sets the language at once; Minecraft's screen picks from a list and applies
            // the choice only on Done.
            method_37063(class_4185.method_46430(e.getValue().method_48303(), b -> languages.method_4667(code)).method_46434(field_22789 / 2 - 100, y, 200, 20).method_46431());
            y += 24;
        }
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
