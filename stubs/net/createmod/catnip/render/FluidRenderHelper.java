// Stand-in for Create's catnip library (not served here): draws fluids in the world.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public abstract class FluidRenderHelper<T> {
    /** Nothing is drawn here. */
    public void renderFluidBox(T fluid, float xMin, float yMin, float zMin, float xMax, float yMax, float zMax,
            MultiBufferSource buffer, PoseStack pose, int light, boolean renderBottom, boolean invertGasses) {
    }
}
