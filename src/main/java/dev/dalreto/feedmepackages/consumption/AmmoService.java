/*
 * Supplies a maid's ranged weapon with ammunition from the maid's cache when the maid's own choice
 * is empty. maidCandidate opens the cache through MaidMaterialSource, walks the candidates the
 * weapon accepts, and takes one unit of the first the cache will give. Unavailable is a stackless
 * exception used to abort a use the cache can no longer serve.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.compat.maid.MaidMaterialSource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

/** Ammunition for a maid's ranged weapon from the maid's cache when the maid carries none. */
public final class AmmoService {
    private AmmoService() {}

    /** The cache can no longer serve a shot or meal it offered; thrown as control flow. */
    public static class Unavailable extends RuntimeException {
        public Unavailable() {
            // No message and no cause, with suppression and the stack trace disabled, so throwing
            // it costs little.
            super(null, null, false, false);
        }
    }

    /**
     * Native ammunition wins. Otherwise one unit of a cached projectile that the weapon takes is
     * charged to the cache and returned, since the weapon uses up what it is given.
     */
    public static ItemStack maidCandidate(LivingEntity maid, ItemStack weapon, ItemStack nativeChoice) {
        // Weapons that are not projectile weapons, and a maid that already has ammunition, keep
        // the native choice untouched.
        if (!nativeChoice.isEmpty() || !(weapon.getItem() instanceof ProjectileWeaponItem projectile)) return nativeChoice;
        var source = MaidMaterialSource.open(maid);
        // Without a cache there is no substitute.
        if (source == null) return nativeChoice;
        var accepts = projectile.getSupportedHeldProjectiles(weapon);
        for (var candidate : source.candidates(accepts)) {
            // A candidate the cache refuses is skipped and the next one is tried; the first
            // success is charged one unit and returns one unit.
            if (source.take(candidate, 1)) return candidate.copyWithCount(1);
        }
        return nativeChoice;
    }
}
