// Test fake of FluidLogistics' fluid package: which boxes carry a fluid.
package com.yision.fluidlogistics.content.logistics.fluidPackage;

import com.simibubi.create.content.logistics.box.PackageItem;

import net.minecraft.world.item.ItemStack;

/**
 * A stack counts as a fluid package only when Create treats it as a package and its first slot
 * holds a tank with a non-empty fluid.
 */
public final class FluidPackageItem {
    private FluidPackageItem() {}

    public static boolean isFluidPackage(ItemStack box) {
        return PackageItem.isPackage(box) && !FluidPackageContentHelper.getSingleContainedFluid(box).isEmpty();
    }
}
