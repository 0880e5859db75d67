// Stand-in for Minecraft's PotionItem (not served here): drunk over 32 ticks, leaving a glass bottle.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PotionItem extends Item {
    public PotionItem(Properties properties) { super(properties); }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }

    /**
     * No potion effects are applied here, unlike Minecraft's PotionItem.
     */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        stack.consume(1, entity);
        return leaveContainer(stack, entity, Items.GLASS_BOTTLE);
    }

    /**
     * The emptied container replaces a used-up stack, or goes into the player's inventory; players with
     * infinite materials get none.
     */
    static ItemStack leaveContainer(ItemStack stack, LivingEntity entity, Item container) {
        if (entity.hasInfiniteMaterials()) return stack;
        if (stack.isEmpty()) return new ItemStack(container);
        if (entity instanceof Player player && !player.getInventory().add(new ItemStack(container)))
            player.drop(new ItemStack(container), false);
        return stack;
    }
}
