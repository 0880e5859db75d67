// Stand-in for Minecraft's Mob (not served here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * This class is concrete here, while Minecraft's Mob is abstract.
 */
public class Mob extends LivingEntity {
    public Mob(Level level) { super(level); }

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }
}
