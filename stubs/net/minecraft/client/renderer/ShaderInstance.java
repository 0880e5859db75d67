// Stand-in for Minecraft's ShaderInstance (not served here): a shader program, never made here.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
