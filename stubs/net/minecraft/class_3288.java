// Stand-in for Minecraft's ResourcePackProfile (intermediary class_3288): one resource pack.
package net.minecraft;

public record class_3288(String id, class_2561 name, class_2561 description, class_3281 compatibility, boolean required,
                         boolean pinned, class_3289 position) {
    public String method_14463() { return id; } // getId
    public class_2561 method_14457() { return name; } // getDisplayName
    public class_2561 method_14459() { return description; } // getDescription
    public class_3281 method_14460() { return compatibility; } // getCompatibility
    public boolean method_14464() { return required; } // isRequired
    public boolean method_14465() { return pinned; } // isPinned
    public class_3289 method_14466() { return position; } // getInitialPosition

    // InsertionPosition
    public enum class_3289 {
        field_14280, // TOP
        field_14281; // BOTTOM
    }
}
