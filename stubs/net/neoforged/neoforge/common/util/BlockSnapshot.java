// Stand-in for NeoForge's BlockSnapshot (not served here): what a block position held (state and block entity)
// before a change, so the change can be undone.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    /**
     * This stub holds the live block entity, so later changes to it show up on restore; NeoForge
     * keeps the entity's saved data instead.
     */
    private final BlockEntity blockEntity;
    private final int flags;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = level.getBlockState(pos);
        this.blockEntity = level.getBlockEntity(pos);
        this.flags = flags;
    }

    /** With the flags 3: neighbours updated and the change sent to clients. */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) { return create(dimension, level, pos, 3); }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        return new BlockSnapshot(dimension, level, pos, flags);
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    /** The state that was there. */
    public BlockState getState() { return state; }
    public BlockState getCurrentState() { return level.getBlockState(pos); }
    public int getFlags() { return flags; }

    public boolean restore() { return restore(flags); }

    /** Puts the recorded state and block entity back; true once done. */
    public boolean restore(int flags) {
        level.setBlock(pos, state, flags);
        if (blockEntity != null) level.setBlockEntity(blockEntity);
        else level.removeBlockEntity(pos);
        return true;
    }

    @Override public String toString() { return "BlockSnapshot[" + dimension.location() + " " + pos + "]"; }
}
