// Stand-in for Minecraft's MilkBucketItem (not served here): drunk over 32 ticks, leaving the bucket.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class MilkBucketItem extends Item {
    public MilkBucketItem(Properties properties) { super(properties); }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }

    /**
     * Unlike Minecraft, drinking clears no effects; only the stack and the bucket change.
     */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        stack.consume(1, entity);
        return PotionItem.leaveContainer(stack, entity, Items.BUCKET);
    }
}
