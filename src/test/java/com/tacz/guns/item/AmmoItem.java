// Test fake of TaCZ's loose ammunition; one caliber, which every gun here fires.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IAmmo;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Registers one ammo item when the class loads. That item counts as ammunition for any gun stack
 * that is not empty.
 */
public class AmmoItem extends Item implements IAmmo {
    public static final AmmoItem ROUND = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("tacz", "ammo"), new AmmoItem());

    public AmmoItem() { super(new Item.Properties()); }

    /**
     * The gun's item is never checked, so any non-empty stack passes, even a stick. An empty gun
     * stack or an ammo stack of another item fails.
     */
    @Override
    public boolean isAmmoOfGun(ItemStack gun, ItemStack ammo) { return !gun.isEmpty() && ammo.is(this); }
}
