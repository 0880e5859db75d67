// Stand-in for Create's catnip library (not served here): the NeoForge implementations of catnip's services.
package net.createmod.catnip.platform;

import net.createmod.catnip.render.FluidRenderHelper;
import net.neoforged.neoforge.fluids.FluidStack;

public final class NeoForgeCatnipServices {
    private NeoForgeCatnipServices() {}

    public static final FluidRenderHelper<FluidStack> FLUID_RENDERER = new FluidRenderHelper<>() {};
}
