// Stand-in for Minecraft's Entity (not served here): an id, a type, a level, a position and look, a vehicle, a
// tick count and NeoForge's persistent data.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public class Entity {
    /**
     * Here the entity's own tick raises this count, whereas in Minecraft the level raises it just
     * before calling tick.
     */
    public int tickCount;
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private Entity vehicle;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();
    private CompoundTag savedAttachments = new CompoundTag();

    /** An entity of no particular kind: no size, eyes at its feet. */
    public Entity(Level level) { this(EntityType.MARKER, level); }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level == null ? RegistryAccess.EMPTY : level.registryAccess(); }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public CompoundTag getPersistentData() { return persistentData; }
    public void setPersistentData(CompoundTag tag) { persistentData = tag; }
    public Vec3 position() { return position; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public double getEyeY() { return position.y + type.getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }

    /** The box the type's size spans, centred on the position's x and z and standing on its y. */
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float pitch) { xRot = pitch; }
    public void setYRot(float yaw) { yRot = yaw; }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public Entity getVehicle() { return vehicle; }

    /**
     * Here riding only records the vehicle and refuses only null or the entity itself. Minecraft
     * also checks whether the two may ride together and adds the rider to the vehicle's
     * passengers.
     */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle == null) return false;
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() { vehicle = null; }
    public void sendSystemMessage(Component message) {}

    public void tick() { tickCount++; }

    /** NeoForge's attachment: read from the saved data on first use, or made new. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, key -> type.serializable() && savedAttachments.contains(type.name())
                ? type.read(this, savedAttachments.get(type.name())) : type.create(this));
    }

    public CompoundTag saveAttachments() {
        CompoundTag tag = savedAttachments.copy();
        attachments.forEach((type, value) -> { if (type.serializable()) tag.put(type.name(), type.write(value)); });
        return tag;
    }

    public void loadAttachments(CompoundTag tag) {
        attachments.clear();
        savedAttachments = tag.copy();
    }
}
