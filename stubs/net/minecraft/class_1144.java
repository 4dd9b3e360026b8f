// Stand-in for Minecraft's SoundManager (intermediary class_1144): no audio device; it keeps what is playing
// and a log of every sound started and stopped, for a run to print.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    public final List<class_1113> playing = new ArrayList<>();
    public final List<String> log = new ArrayList<>();

    public void method_4873(class_1113 sound) { // play
        playing.add(sound);
        log.add("play " + sound.method_4775() + (sound instanceof class_1109 p ? " vol=" + p.volume() + " pitch=" + p.pitch() : ""));
    }

    public void method_4870(class_1113 sound) { // stop
        if (playing.remove(sound)) log.add("stop " + sound.method_4775());
    }

    public void method_4875(class_2960 id, class_3419 category) { // stopSounds
        if (playing.removeIf(s -> (id == null || s.method_4775().equals(id)) && (category == null || s.method_4774() == category))) log.add("stop " + id);
    }
}
