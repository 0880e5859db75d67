// Stand-in for Minecraft's ItemRenderer (not served here): item drawing that draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** The plain buffer of the type; there is no glint to add. */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity,
            boolean withGlint) {
        // noEntity and withGlint are ignored, while Minecraft's version layers a glint buffer over
        // the type's buffer when withGlint is set.
        return buffers.getBuffer(type);
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
            VertexConsumer consumer) {}

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {}
}
