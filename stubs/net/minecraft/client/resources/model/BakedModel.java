// Stand-in for Minecraft's BakedModel with NeoForge's render passes (not served here): a model's quads per side.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    // No render types: nothing is drawn here, so a model asks for no buffers.
    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        return List.of();
    }
}
