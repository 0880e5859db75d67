// Stand-in for Minecraft's vanilla fluids (not served here).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    private Fluids() {}

    /**
     * There is no flowing water or lava here; Minecraft also registers those.
     */
    public static final Fluid EMPTY = register("empty", new Fluid(() -> Items.AIR));
    public static final Fluid WATER = register("water", new Fluid(() -> Items.WATER_BUCKET, () -> Blocks.WATER));
    public static final Fluid LAVA = register("lava", new Fluid(() -> Items.LAVA_BUCKET, () -> Blocks.LAVA));

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
