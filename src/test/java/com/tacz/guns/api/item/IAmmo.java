// Test fake of TaCZ's ammunition item API: the check that a round fits a gun.
package com.tacz.guns.api.item;

import net.minecraft.world.item.ItemStack;

/**
 * One check: does this ammo stack fit this gun stack.
 */
public interface IAmmo {
    boolean isAmmoOfGun(ItemStack gun, ItemStack ammo);
}
