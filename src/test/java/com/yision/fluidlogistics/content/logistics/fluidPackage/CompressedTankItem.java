// Test fake of FluidLogistics' compressed tank, which carries one fluid in its custom data.
package com.yision.fluidlogistics.content.logistics.fluidPackage;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Keeps one fluid in a tank stack's CUSTOM_DATA under the Fluid key. filled makes a new tank and
 * writes the fluid into it through setFluid, and fluid reads it back out.
 */
public class CompressedTankItem extends Item {
    public static final CompressedTankItem TANK = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("fluidlogistics", "compressed_tank"), new CompressedTankItem());

    /**
     * stacksTo(1) keeps every tank stack single, so each stack carries exactly one fluid entry.
     */
    public CompressedTankItem() { super(new Item.Properties().stacksTo(1)); }

    /**
     * A constant 8000; no method here compares a fluid's amount against it.
     */
    public static int getCapacity() { return 8000; }

    public static void setFluid(ItemStack tank, FluidStack fluid) {
        // A new tag replaces the whole custom data, so any other keys on the stack are lost.
        var data = new CompoundTag();
        data.put("Fluid", fluid.save(RegistryAccess.EMPTY));
        tank.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    public static FluidStack fluid(ItemStack tank) {
        // Reads from a copy of the tag, so the stack is not changed. A stack that is not a tank,
        // has no Fluid key or fails to parse gives FluidStack.EMPTY.
        var data = tank.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tank.is(TANK) && data.contains("Fluid")
                ? FluidStack.parse(RegistryAccess.EMPTY, data.get("Fluid")).orElse(FluidStack.EMPTY) : FluidStack.EMPTY;
    }

    public static ItemStack filled(FluidStack fluid) {
        var tank = new ItemStack(TANK);
        setFluid(tank, fluid);
        return tank;
    }
}
