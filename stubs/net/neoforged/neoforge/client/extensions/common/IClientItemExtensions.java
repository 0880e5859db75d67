// Stand-in for NeoForge's IClientItemExtensions (not served here): client rendering hooks of an item, all optional.
package net.neoforged.neoforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    /** False leaves the vanilla held-item transform in place. */
    default boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack,
            float partialTick, float equipProcess, float swingProcess) {
        return false;
    }

    /** Null: there is no vanilla item renderer here to fall back to. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // NeoForge's default returns the game's shared block-entity item renderer instead.
        return null;
    }
}
