// Stand-in for Minecraft's ItemParticleOption (not served here): a particle drawn from an item's texture.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    /**
     * Empty stacks are accepted here, unlike Minecraft, which throws for them.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        this.type = type;
        // A copy, so later changes to the stack do not change the particle.
        this.itemStack = itemStack.copy();
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    public ItemStack getItem() { return itemStack; }
}
