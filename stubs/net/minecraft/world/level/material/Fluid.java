// Stand-in for Minecraft's Fluid (not served here): a registered fluid with its bucket.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;

public class Fluid {
    private final java.util.function.Supplier<Item> bucket;

    public Fluid(java.util.function.Supplier<Item> bucket) { this.bucket = bucket; }

    public Item getBucket() { return bucket.get(); }

    public boolean isSame(Fluid other) { return this == other; }
}
