// Stand-in for Minecraft's ItemEntity (not served here): a stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    @Override
    public void tick() {
        super.tick();
        // Only the delay counts down here, even at 32767, which Minecraft treats as a delay that
        // never ends.
        if (pickupDelay > 0) pickupDelay--;
    }
}
