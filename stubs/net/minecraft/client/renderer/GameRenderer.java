// Stand-in for Minecraft's GameRenderer (not served here): there are no shaders, so the shader getters give null.
package net.minecraft.client.renderer;

public class GameRenderer {
    public static ShaderInstance getPositionTexShader() { return null; }
    public static ShaderInstance getPositionColorShader() { return null; }
}
