// Stand-in for Minecraft's TamableAnimal (not served here): a mob that may have an owner.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob {
    private UUID owner;

    public TamableAnimal(Level level) { super(level); }

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(UUID owner) { this.owner = owner; }
    /**
     * Here being tame follows from having an owner, while Minecraft keeps a separate tame flag.
     */
    public boolean isTame() { return owner != null; }
    public boolean isOwnedBy(LivingEntity entity) { return owner != null && owner.equals(entity.getUUID()); }
}
