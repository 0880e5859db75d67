// Stand-in for Minecraft's LevelAccessor (not served here): read and write access to a level's blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    /** Sets the state; false when nothing changed. The flags say whom to notify (2 sends it to clients). */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    void setBlockEntity(BlockEntity blockEntity);
    void removeBlockEntity(BlockPos pos);
    boolean isClientSide();
}
