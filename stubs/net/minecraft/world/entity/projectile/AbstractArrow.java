// Stand-in for Minecraft's AbstractArrow (not served here): a fired arrow, carrying the stack it was shot from.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Entity {
    private final ItemStack pickupItem;

    protected AbstractArrow(EntityType<?> type, Level level, ItemStack pickupItem) {
        super(type, level);
        this.pickupItem = pickupItem.copy();
    }

    public ItemStack getPickupItemStackOrigin() { return pickupItem; }
}
