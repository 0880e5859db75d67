// Stand-in for NeoForge's FluidType (not served here): the properties of a fluid; every stand-in fluid gives
// no light, and any non-empty fluid can be placed.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.Fluid;

public class FluidType {
    private static final FluidType PLAIN = new FluidType();

    /**
     * Every fluid shares one type here, so even lava gives light level 0, where NeoForge's lava
     * type gives 15.
     */
    public static FluidType of(Fluid fluid) { return PLAIN; }

    public int getLightLevel(FluidStack stack) { return 0; }

    /** No stand-in dimension boils water away, so only the empty fluid cannot be placed. */
    public boolean canBePlacedInLevel(BlockGetter level, BlockPos pos, FluidStack stack) { return !stack.isEmpty(); }
}
