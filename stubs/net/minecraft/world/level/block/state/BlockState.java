// Stand-in for Minecraft's BlockState (not served here).
package net.minecraft.world.level.block.state;

public class BlockState {
}
