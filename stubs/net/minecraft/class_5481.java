// Stand-in for Minecraft's OrderedText (intermediary class_5481): a laid-out line, as runs of text with
// their style.
package net.minecraft;

import java.util.List;

public interface class_5481 {
    List<Run> runs();

    default String string() {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs()) sb.append(r.text());
        return sb.toString();
    }

    record Run(class_2583 style, String text) { }
}
