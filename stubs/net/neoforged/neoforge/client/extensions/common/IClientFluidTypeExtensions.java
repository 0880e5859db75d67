// Stand-in for NeoForge's IClientFluidTypeExtensions (not served here): fluid textures and tint; no fluid has a texture here.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    /**
     * In this stub it is always DEFAULT; NeoForge returns the extensions registered for the
     * fluid's type.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        return DEFAULT;
    }

    default ResourceLocation getStillTexture(FluidStack stack) {
        return null;
    }

    default int getTintColor(FluidStack stack) {
        return 0xFFFFFFFF;
    }
}
