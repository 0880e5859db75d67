// Test fake of Create Package Couriers' paper plane: carries one box to its target.
package com.kreidev.cmpackagecouriers.plane;

import com.kreidev.cmpackagecouriers.CourierTarget;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Holds one package stack and its courier target, and records the plane's current position and
 * dimension. tick is the only method that changes that state; the getters read back the package,
 * the target and where the plane is now.
 */
public class CardboardPlane {
    private final ItemStack box;
    private final CourierTarget target;
    /**
     * Not final, because tick overwrites this field and dim.
     */
    private Vec3 pos;
    private ResourceKey<Level> dim;

    public CardboardPlane(ItemStack box, CourierTarget target, Vec3 pos, ResourceKey<Level> dim) {
        this.box = box;
        this.target = target;
        this.pos = pos;
        this.dim = dim;
    }

    /** One flight step; this plane is fast enough to reach its target in one. */
    public void tick(MinecraftServer server) {
        // The server argument is not read. Position and dimension are copied from the target, so
        // calling tick again changes nothing.
        pos = target.pos();
        dim = target.dim();
    }

    public CourierTarget getTarget() { return target; }
    public ItemStack getPackage() { return box; }
    public Vec3 getPos() { return pos; }
    public ResourceKey<Level> getCurrentDim() { return dim; }
}
