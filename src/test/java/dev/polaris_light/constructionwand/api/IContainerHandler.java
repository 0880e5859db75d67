// Test fake of Construction Wand's container API: a source of building materials beside the inventory.
package dev.polaris_light.constructionwand.api;

import dev.polaris_light.constructionwand.containers.ContainerTrace;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Every call gets the player and the inventory stack that may act as a container; countItems and
 * useItems also get the wand use's ContainerTrace, and useItems also the count wanted.
 */
public interface IContainerHandler {
    boolean matches(Player player, ItemStack itemStack, ItemStack inventoryStack);

    int getSignature(Player player, ItemStack inventoryStack);

    int countItems(Player player, ContainerTrace trace, ItemStack itemStack, ItemStack inventoryStack);

    int useItems(Player player, ContainerTrace trace, ItemStack itemStack, ItemStack inventoryStack, int count);
}
