// Stand-in for Minecraft's Fluid (not served here): a registered fluid with its bucket and the block it
// becomes when placed in the world.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final Supplier<Item> bucket;
    private final Supplier<Block> block;

    public Fluid(Supplier<Item> bucket) { this(bucket, () -> Blocks.AIR); }

    public Fluid(Supplier<Item> bucket, Supplier<Block> block) {
        this.bucket = bucket;
        this.block = block;
    }

    public Item getBucket() { return bucket.get(); }

    /**
     * Only identity here; Minecraft's water and lava also count their flowing and still forms as
     * the same.
     */
    public boolean isSame(Fluid other) { return this == other; }

    /** The block state of a full source of this fluid; air for the empty fluid. */
    public BlockState createLegacyBlock() { return block.get().defaultBlockState(); }
}
