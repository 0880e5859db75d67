// Test fake of TaCZ's gun API: which gun a stack is and where it takes its rounds from.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Per-stack gun queries: whether it draws inventory or dummy ammo, and its gun id.
 */
public interface IGun {
    boolean useInventoryAmmo(ItemStack gun);

    boolean useDummyAmmo(ItemStack gun);

    ResourceLocation getGunId(ItemStack gun);
}
