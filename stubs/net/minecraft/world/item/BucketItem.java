// Stand-in for Minecraft's BucketItem (not served here): an empty bucket or one full of a fluid.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

/**
 * Unlike Minecraft, using this stub's bucket neither picks up nor places fluid.
 */
public class BucketItem extends Item {
    /** The fluid inside; the empty fluid for an empty bucket. */
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }
}
