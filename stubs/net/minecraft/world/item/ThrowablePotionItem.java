// Stand-in for Minecraft's ThrowablePotionItem (not served here): a potion that is thrown at once, not drunk.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class ThrowablePotionItem extends PotionItem {
    public ThrowablePotionItem(Properties properties) { super(properties); }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
}
