// Stand-in for NeoForge's CommonHooks (not served here): a server-side item use on a block, with the placed
// blocks captured as snapshots so a cancelled placement event can put them back.
package net.neoforged.neoforge.common;

import java.util.List;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

public final class CommonHooks {
    private CommonHooks() {}

    /**
     * Runs the item's useOn with capture on (buckets excepted). When it consumed the action, the placement
     * event sees the stack as it was before; a cancelled event restores the captured blocks, newest first,
     * and fails, otherwise the stack keeps what the use left.
     */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // In this stub only mayBuild is checked; NeoForge also lets an adventure-mode player place
        // where the stack's can-place-on rule allows it.
        if (player != null && !player.mayBuild()) return InteractionResult.PASS;
        if (!(stack.getItem() instanceof BucketItem)) level.captureBlockSnapshots = true;
        int countBefore = stack.getCount();
        DataComponentPatch patchBefore = stack.getComponentsPatch();
        InteractionResult result;
        try {
            result = stack.getItem().useOn(context);
        } finally {
            level.captureBlockSnapshots = false;
        }
        if (result.consumesAction()) {
            int countAfter = stack.getCount();
            DataComponentPatch patchAfter = stack.getComponentsPatch();
            List<BlockSnapshot> snapshots = List.copyOf(level.capturedBlockSnapshots);
            level.capturedBlockSnapshots.clear();
            stack.setCount(countBefore);
            stack.applyComponents(patchBefore);
            boolean cancelled = false;
            if (snapshots.size() > 1) cancelled = EventHooks.onMultiBlockPlace(player, snapshots, context.getClickedFace());
            else if (snapshots.size() == 1) cancelled = EventHooks.onBlockPlace(player, snapshots.get(0), context.getClickedFace());
            if (cancelled) {
                result = InteractionResult.FAIL;
                for (int i = snapshots.size() - 1; i >= 0; i--) {
                    level.restoringBlockSnapshots = true;
                    try {
                        BlockSnapshot snapshot = snapshots.get(i);
                        snapshot.restore(snapshot.getFlags() | 2);
                    } finally {
                        level.restoringBlockSnapshots = false;
                    }
                }
            } else {
                // In this stub only the stack is restored here; NeoForge also notifies each placed
                // block and awards the item-used stat to the player.
                stack.setCount(countAfter);
                stack.applyComponents(patchAfter);
            }
        }
        level.capturedBlockSnapshots.clear();
        return result;
    }
}
