// Stand-in for Minecraft's RenderPipeline: a named way of drawing (the stand-in draw context records the name).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
