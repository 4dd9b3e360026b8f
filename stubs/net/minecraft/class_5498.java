// Stand-in for Minecraft's Perspective (intermediary class_5498).
package net.minecraft;

public enum class_5498 {
    field_26664, // FIRST_PERSON
    field_26666; // THIRD_PERSON_FRONT

    public boolean method_31034() { return this == field_26664; } // isFirstPerson
}
