package dev.dalreto.feedmepackages.compat.maid;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** In-memory map from a carrier's id to the maid its return trip ends at; cleared when the server stops. */
@EventBusSubscriber(modid = "create_feed_me_packages")
public final class MaidReturn {
    /** NBT key holding the maid a return trip ends at. */
    public static final String TAG = "fmp_maid_return";

    private MaidReturn() {}

    /**
     * Lives only in memory. An entry survives a save only through writeReturn and readReturn.
     */
    private static final Map<UUID, UUID> RETURN = new HashMap<>();
    /**
     * Resolved from the first carrier's class and reused for every later carrier.
     */
    private static Method getId;

    public static void register(final UUID robo, final UUID maid) {
        if (robo != null && maid != null) { RETURN.put(robo, maid); }
    }

    public static void forget(final UUID robo) {
        if (robo != null) { RETURN.remove(robo); }
    }

    /**
     * Null for a null id or when no return is recorded.
     */
    public static UUID maid(final UUID robo) { return robo == null ? null : RETURN.get(robo); }
    static int size() { return RETURN.size(); }

    @SubscribeEvent
    public static void serverStopped(final ServerStoppedEvent event) { RETURN.clear(); }

    public static boolean reachable(final LivingEntity maid, final ServerLevel level) {
        // The level must map the maid's UUID to this exact instance, and the maid's block must be
        // loaded.
        return maid != null && level != null && MaidCompatibility.isMaid(maid) && maid.isAlive() && !maid.isRemoved()
            && maid.level() == level && level.getEntity(maid.getUUID()) == maid && level.isLoaded(maid.blockPosition());
    }

    public static LivingEntity find(final ServerLevel level, final UUID maid) {
        if (maid == null || level == null) { return null; }
        return level.getEntity(maid) instanceof final LivingEntity found && reachable(found, level) ? found : null;
    }

    /** Reads the carrier's id reflectively; null when it cannot be read. */
    public static UUID roboId(final Object robo) {
        if (robo == null) { return null; }
        try {
            if (getId == null) { getId = robo.getClass().getMethod("getId"); }
            return (UUID) getId.invoke(robo);
        } catch (final ReflectiveOperationException | RuntimeException unsupported) { return null; }
    }

    /** Writes the recorded maid id for the carrier into the tag, if one is recorded. */
    public static void writeReturn(final Object robo, final CompoundTag tag) {
        final UUID maid = maid(roboId(robo));
        if (maid != null && tag != null) { tag.putUUID(TAG, maid); }
    }

    public static void readReturn(final Object robo, final CompoundTag tag) {
        // Drops any existing entry first, so a tag without the key leaves the carrier unmapped.
        forget(roboId(robo));
        if (tag != null && tag.hasUUID(TAG)) { register(roboId(robo), tag.getUUID(TAG)); }
    }
}
