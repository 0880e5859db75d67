// Stand-in for Minecraft's LiquidBlockContainer (not served here): a block that can hold a fluid, such as a
// waterloggable one.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public interface LiquidBlockContainer {
    boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid);

    /** Takes the fluid in; false when it cannot. */
    boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, Fluid fluid);
}
