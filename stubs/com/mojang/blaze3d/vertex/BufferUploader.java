// Stand-in for Minecraft's BufferUploader (not served here): drawing only releases the mesh.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
