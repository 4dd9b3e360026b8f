// Stand-in for Minecraft's AssetInfo (intermediary class_12079): where a texture asset comes from.
package net.minecraft;

public interface class_12079 {
    // TextureAsset
    interface class_12081 extends class_12079 {
        class_2960 comp_3627(); // texturePath
    }

    // TextureAssetInfo: a texture by id, and who provides it
    record class_12080(class_2960 comp_3627, String source) implements class_12081 {
    }
}
