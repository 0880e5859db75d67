// Stand-in for Superb Warfare (not served here): a vehicle with numbered seats, some of them armed.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.data.gun.GunData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class VehicleEntity extends Entity {
    /** Riders by seat index; null marks an empty seat. */
    private final List<Entity> orderedPassengers = new ArrayList<>();

    public VehicleEntity(Level level) { super(level); }

    /** The entity whose ammo the guns use; by default the vehicle carries its own. */
    public Entity getAmmoSupplier() { return this; }

    public List<Entity> getOrderedPassengers() { return orderedPassengers; }

    public Entity getNthEntity(int seat) {
        return seat >= 0 && seat < orderedPassengers.size() ? orderedPassengers.get(seat) : null;
    }

    /** The gun on a seat, or null for an unarmed seat; a plain vehicle has none. */
    public GunData getGunData(int seat) { return null; }
}
