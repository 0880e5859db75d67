// Stand-in for NeoForge's IFluidHandlerItem (not served here): the fluid handler of an item stack, whose
// container stack may change as it is filled or drained.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container as it is now, after any fill or drain. */
    ItemStack getContainer();
}
