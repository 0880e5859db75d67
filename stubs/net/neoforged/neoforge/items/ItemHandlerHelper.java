// Stand-in for NeoForge's ItemHandlerHelper (not served here): hands a stack to a player.
package net.neoforged.neoforge.items;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Into the player's main inventory as far as it fits; the rest lies at the player's feet. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemStack rest = stack.copy();
        player.getInventory().add(rest);
        if (rest.isEmpty() || player.level() == null || player.level().isClientSide) return;
        // Unlike NeoForge's helper, this one plays no pickup sound and keeps the drop's random
        // sideways motion, which NeoForge zeroes.
        ItemEntity dropped = new ItemEntity(player.level(), player.getX(), player.getY() + 0.5, player.getZ(), rest);
        dropped.setPickUpDelay(40);
        player.level().addFreshEntity(dropped);
    }
}
