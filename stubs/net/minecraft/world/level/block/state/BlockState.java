// Stand-in for Minecraft's BlockState (not served here): the state of a block; the stand-in blocks have one
// state each, so states compare by identity.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean isAir() { return block == Blocks.AIR; }

    /** Whether a fluid flowing or placed here overwrites the block. */
    public boolean canBeReplaced(Fluid fluid) { return block.isReplaceable(); }
}
