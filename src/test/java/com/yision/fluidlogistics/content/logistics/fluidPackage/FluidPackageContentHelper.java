// Test fake of FluidLogistics' package contents: a Create box whose first slot is a filled tank.
package com.yision.fluidlogistics.content.logistics.fluidPackage;

import com.simibubi.create.content.logistics.box.PackageItem;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Reads and builds fluid packages as Create package boxes whose contents are one filled tank.
 */
public final class FluidPackageContentHelper {
    private FluidPackageContentHelper() {}

    public static FluidStack getSingleContainedFluid(ItemStack box) {
        // Only slot 0 is read. A fluid in a later slot is not found, and a first slot that is not
        // a tank gives EMPTY.
        return CompressedTankItem.fluid(PackageItem.getContents(box).getStackInSlot(0));
    }

    public static ItemStack createCanonicalPackage(FluidStack fluid) {
        return PackageItem.containing(List.of(CompressedTankItem.filled(fluid)));
    }
}
