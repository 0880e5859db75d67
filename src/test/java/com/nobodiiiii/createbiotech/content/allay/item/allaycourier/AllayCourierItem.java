// Test fake of Create: Biotech's allay courier item, the carrier an allay delivery uses.
package com.nobodiiiii.createbiotech.content.allay.item.allaycourier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Registers a single carrier item and lets callers ask whether a stack is that item.
 */
public class AllayCourierItem extends Item {
    /**
     * Created and registered in the item registry once, when the class is first initialized.
     */
    public static final AllayCourierItem CARRIER = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create_biotech", "allay_courier"), new AllayCourierItem());

    public AllayCourierItem() { super(new Item.Properties()); }

    /**
     * Compares the item only; the stack's count and components are ignored.
     */
    public static boolean isPlainCarrier(ItemStack stack) { return stack.is(CARRIER); }
}
