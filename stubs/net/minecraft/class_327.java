// Stand-in for Minecraft's TextRenderer (intermediary class_327). No glyphs here: every character is
// 6 pixels wide and a line 9 high (the game's own font is about that for most characters).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9; // fontHeight

    public int method_1727(String s) { // getWidth
        String p = plain(s);
        // Style is dropped, so bold text is no wider here; in the game bold adds a pixel per
        // glyph.
        return p.codePointCount(0, p.length()) * CHAR_WIDTH;
    }

    /** The string without its formatting codes (a section sign and the character after it). */
    public static String plain(String s) { return s == null ? "" : s.replaceAll("\u00a7.", ""); }
    public int method_27525(class_5348 text) { return method_1727(runsOf(text).string()); } // getWidth

    public class_5225 method_27527() { return new class_5225(this); } // getTextHandler

    /** Breaks the text into lines no wider than maxWidth, at spaces where it can, keeping each run's style. */
    public List<class_5481> method_1728(class_5348 text, int maxWidth) { // wrapLines
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        List<class_5481.Run> line = new ArrayList<>();
        int used = 0;
        for (class_5481.Run run : runsOf(text).runs()) {
            String rest = run.text();
            while (true) {
                int nl = rest.indexOf('\n');
                String piece = nl >= 0 ? rest.substring(0, nl) : rest;
                while (!piece.isEmpty()) {
                    int room = perLine - used;
                    if (piece.length() <= room) {
                        line.add(new class_5481.Run(run.style(), piece));
                        used += piece.length();
                        break;
                    }
                    int cut = piece.lastIndexOf(' ', room);
                    if (cut >= 0) {
                        if (cut > 0) line.add(new class_5481.Run(run.style(), piece.substring(0, cut)));
                        piece = piece.substring(cut + 1);
                    } else if (used == 0) {
                        line.add(new class_5481.Run(run.style(), piece.substring(0, room)));
                        piece = piece.substring(room);
                    }
                    lines.add(line(line));
                    used = 0;
                }
                if (nl < 0) break;
                lines.add(line(line));
                used = 0;
                rest = rest.substring(nl + 1);
            }
        }
        if (!line.isEmpty() || lines.isEmpty()) lines.add(line(line));
        return lines;
    }

    private static class_5481 line(List<class_5481.Run> runs) {
        List<class_5481.Run> done = List.copyOf(runs);
        runs.clear();
        return () -> done;
    }

    static class_5481 runsOf(class_5348 text) {
        List<class_5481.Run> runs = new ArrayList<>();
        text.method_27658((style, s) -> {
            if (!s.isEmpty()) runs.add(new class_5481.Run(style, s));
            return Optional.empty();
        }, class_2583.field_24360);
        return () -> runs;
    }
}
