/*
 * Turns a package addressed to a maid into Phantom's player-target object, so Phantom's courier
 * code can treat the maid like a player recipient. available() looks up the private constructor
 * once, and nativeTargetFor resolves the address to a live maid who can accept the cargo, then
 * passes her UUID and current dimension to that constructor.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;

import java.lang.reflect.Constructor;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Builds Phantom's native player target for a package addressed to a maid. */
public final class MaidPhantomLaunch {
    /**
     * Lookup is attempted once; after a failure available() returns false for the rest of the run.
     */
    private static boolean attempted;
    private static Constructor<?> playerTarget;

    private MaidPhantomLaunch() {}

    public static synchronized boolean available() {
        if (!attempted) {
            attempted = true;
            try {
                Class<?> target = Class.forName("com.yision.phantom.logistics.courier.AirCourierTarget$PlayerTarget");
                playerTarget = target.getDeclaredConstructor(UUID.class, ResourceKey.class);
                playerTarget.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                playerTarget = null;
            }
        }
        return playerTarget != null;
    }

    public static Object nativeTargetFor(MinecraftServer server, ItemStack cargo) {
        // A null server, null or empty cargo, missing wiring or any exception below all give null,
        // meaning this is not a maid delivery.
        if (server == null || cargo == null || cargo.isEmpty() || !available()) return null;
        try {
            String address = PackageItem.getAddress(cargo);
            // An address that names no maid recipient stops here, before any entity search.
            if (MaidAccess.recipient(address) == null) return null;
            LivingEntity maid = MaidAccess.find(server, address);
            if (maid == null || !MaidCompatibility.canReceive(maid, cargo)) return null;
            return playerTarget.newInstance(maid.getUUID(), maid.level().dimension());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError notOurs) {
            return null;
        }
    }
}
