// Stand-in for Minecraft's ResourcePackManager (intermediary class_3283): the built-in pack and each zip or
// folder in the game folder's resourcepacks/, and which of them are enabled, in order.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_3283 {
    private final File dir;
    private final Map<String, class_3288> profiles = new LinkedHashMap<>();
    private final List<String> enabled = new ArrayList<>(List.of("vanilla"));

    public class_3283(File runDirectory) {
        this.dir = new File(runDirectory, "resourcepacks");
        method_14445();
    }

    public void method_14445() { // scanPacks
        profiles.clear();
        profiles.put("vanilla", new class_3288("vanilla", class_2561.method_43470("Standard"), class_2561.method_43470("Die Standard-Ressourcen"),
            class_3281.COMPATIBLE, true, true, class_3288.class_3289.field_14281));
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            if (!f.isDirectory() && !f.getName().endsWith(".zip")) continue;
            String id = "file/" + f.getName();
            profiles.put(id, new class_3288(id, class_2561.method_43470(f.getName()), class_2561.method_43473(), class_3281.COMPATIBLE,
                false, false, class_3288.class_3289.field_14280));
        }
        enabled.retainAll(profiles.keySet());
    }

    public Collection<class_3288> method_14441() { return List.copyOf(profiles.values()); } // getProfiles
    public Collection<String> method_29210() { return List.copyOf(enabled); } // getEnabledIds

    public Collection<class_3288> method_14444() { // getEnabledProfiles
        List<class_3288> l = new ArrayList<>();
        for (String id : enabled) l.add(profiles.get(id));
        return l;
    }

    /**
     * Unlike Minecraft, which puts every required pack back into the enabled list, this stub keeps
     * only the given ids that are known, so leaving out "vanilla" drops it.
     */
    public void method_14447(Collection<String> ids) { // setEnabledProfiles
        enabled.clear();
        for (String id : ids) if (profiles.containsKey(id)) enabled.add(id);
    }
}
