// Stand-in for Minecraft's Tesselator (not served here): hands out a fresh BufferBuilder per mesh.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private Tesselator() {}

    public static Tesselator getInstance() { return INSTANCE; }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        // Mode and format are ignored and each call gives a new empty builder, unlike Minecraft,
        // whose builder is made for that mode and format.
        return new BufferBuilder();
    }
}
