// Stand-in for Minecraft's Block (not served here): a block type with one state; air and fluids may be replaced
// by what is placed into them.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final boolean replaceable;
    private final BlockState defaultState;

    public Block(boolean replaceable) {
        this.replaceable = replaceable;
        // One state per block here; Minecraft gives blocks with properties a state for each
        // combination of values.
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** True for air, fluids and the like, which placing a block or a fluid overwrites. */
    public boolean isReplaceable() { return replaceable; }

    /** The item a BlockItem registered for this block, or air. */
    @Override
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }
}
