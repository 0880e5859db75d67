// Test fake of TaCZ's gun item: one rifle that loads rounds from its shooter's inventory.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Registers one gun item when the class loads and answers every IGun query with a constant.
 */
public class ModernKineticGunItem extends Item implements IGun {
    public static final ModernKineticGunItem RIFLE = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("tacz", "modern_kinetic_gun"), new ModernKineticGunItem());

    public ModernKineticGunItem() { super(new Item.Properties()); }

    /**
     * Every stack of this item draws rounds from the inventory and never uses dummy ammo, whatever
     * components the stack carries.
     */
    @Override public boolean useInventoryAmmo(ItemStack gun) { return true; }
    @Override public boolean useDummyAmmo(ItemStack gun) { return false; }
    /**
     * Builds a new ResourceLocation on each call; the results are equal by value, not the same
     * object.
     */
    @Override public ResourceLocation getGunId(ItemStack gun) { return ResourceLocation.fromNamespaceAndPath("tacz", "rifle"); }
}
