// Stand-in for Minecraft's ParticleTypes (not served here): the vanilla particle kinds the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Not put in any registry here, unlike Minecraft's.
     */
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>(ResourceLocation.withDefaultNamespace("item"));
}
