// Stand-in for Minecraft's MeshData (not served here): a built mesh that holds nothing.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    MeshData() {}

    @Override public void close() {}
}
