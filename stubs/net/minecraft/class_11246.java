// Stand-in for Minecraft's GuiRenderState (intermediary class_11246): what a frame submits for drawing;
// the special elements (picture-in-picture states) wait here for their renderers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11246 {
    public final List<class_11256> specialElements = new ArrayList<>();

    public void method_70922(class_11256 element) { specialElements.add(element); } // addSpecialElement
}
