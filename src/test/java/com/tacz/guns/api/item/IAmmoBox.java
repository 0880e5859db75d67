// Test fake of TaCZ's ammunition box API, which FMP tells apart from loose rounds and the HUD checks for creative boxes.
package com.tacz.guns.api.item;

import net.minecraft.world.item.ItemStack;

/**
 * Four queries on a box stack: whether it fits a gun, how many rounds it holds, and two creative
 * flags.
 */
public interface IAmmoBox {
    boolean isAmmoBoxOfGun(ItemStack gun, ItemStack box);

    int getAmmoCount(ItemStack box);

    boolean isCreative(ItemStack box);

    boolean isAllTypeCreative(ItemStack box);
}
