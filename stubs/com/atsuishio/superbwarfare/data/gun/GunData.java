// Stand-in for Superb Warfare (not served here): the live data of one gun stack.
package com.atsuishio.superbwarfare.data.gun;

import net.minecraft.world.item.ItemStack;

public class GunData {
    /** The very stack this data was read from; compared by identity. */
    public final ItemStack stack;
    /** Backup ammo counted last time; -1 makes the next read count again. */
    public int cachedBackupAmmo = -1;

    public GunData(ItemStack stack) { this.stack = stack; }
}
