// Test fake of Create Package Couriers' delivery targets: an addressable entity and where planes find it.
package com.kreidev.cmpackagecouriers;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CourierTarget {
    /**
     * Active targets are kept by name in a static map, shared by every caller for the life of the
     * JVM. Adding a target under a name that is already present replaces the earlier one.
     */
    private static final Map<String, CourierTarget> ACTIVE = new HashMap<>();

    private final String name;
    private Entity entity;
    private Vec3 pos;
    private ResourceKey<Level> dim;

    public CourierTarget(String name, Entity entity) {
        this.name = name;
        this.entity = entity;
        // The position and dimension are taken once, here. Later movement of the entity is not
        // followed.
        this.pos = entity.getEyePosition();
        this.dim = entity.level().dimension();
    }

    public static void addOrUpdateTarget(CourierTarget target) { ACTIVE.put(target.name, target); }

    /**
     * Returns null when no target was added under that name.
     */
    public static CourierTarget getActiveTarget(String name) { return ACTIVE.get(name); }

    public Vec3 pos() { return pos; }

    public ResourceKey<Level> dim() { return dim; }
}
