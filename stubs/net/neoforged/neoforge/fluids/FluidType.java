// Stand-in for NeoForge's FluidType (not served here): the properties of a fluid; every stand-in fluid gives
// no light and can be placed.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;

public class FluidType {
    private static final FluidType PLAIN = new FluidType();

    public static FluidType of(Fluid fluid) { return PLAIN; }

    public int getLightLevel(FluidStack stack) { return 0; }
}
