// Test fake of FluidLogistics' request keys: a fluid is asked for as a tank holding it.
package com.yision.fluidlogistics.api.packager;

import com.yision.fluidlogistics.content.logistics.fluidPackage.CompressedTankItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Converts between fluids and request keys through CompressedTankItem. A key is a tank filled with
 * the fluid; reading a key gives back the tank's fluid, or EMPTY for any other stack.
 */
public final class PackageResourceTypes {
    private PackageResourceTypes() {}

    public static ItemStack createFluidKey(FluidStack fluid) { return CompressedTankItem.filled(fluid); }

    public static FluidStack getFluid(ItemStack key) { return CompressedTankItem.fluid(key); }
}
