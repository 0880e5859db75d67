// Stand-in for Minecraft's BlockItem (not served here): an item that places its block where it is used.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    /**
     * Places the block in the clicked block when that one may be replaced, else beside it on the clicked face,
     * and spends one of the stack.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos target = level.getBlockState(context.getClickedPos()).getBlock().isReplaceable()
                ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(target).getBlock().isReplaceable() || player != null && !player.mayBuild()) return InteractionResult.FAIL;
        // Unlike Minecraft, the block's default state is placed rather than one chosen for the
        // click, with no survival or collision check and no sound.
        if (!level.setBlock(target, block.defaultBlockState(), 11)) return InteractionResult.FAIL;
        context.getItemInHand().consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
