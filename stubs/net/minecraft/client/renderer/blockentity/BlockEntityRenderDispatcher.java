// Stand-in for Minecraft's BlockEntityRenderDispatcher (not served here): renders no block entities.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
