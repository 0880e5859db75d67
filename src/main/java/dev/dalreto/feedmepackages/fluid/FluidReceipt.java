/*
 * Decides whether an entity may deliver a sealed fluid parcel into one cache and builds the cache
 * entry that would result, without storing it. Any rejection returns null. The seal is checked for
 * ownership or arrival and authenticated, its variant decoded, the route target for its filter
 * revision resolved, and FluidParcelIntake run on the cache's fluid state. Leftover fluid is
 * re-sealed and kept as the variant's residual instead of being handed back.
 */
package dev.dalreto.feedmepackages.fluid;

import dev.dalreto.feedmepackages.logistics.ParcelAuthentication;
import dev.dalreto.feedmepackages.logistics.ParcelReceipt;
import dev.dalreto.feedmepackages.logistics.ParcelSeal;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class FluidReceipt {
    private FluidReceipt() {
    }

    public static ParcelReceipt simulate(
            LivingEntity entity, CacheHandle handle, ItemStack box, boolean finalPickup) {
        var seal = box.get(FmpRegistries.FLUID_PARCEL_SEAL.get());
        // A final pickup needs a seal already marked arrived; otherwise only the player named in
        // the seal may deliver it.
        if (seal == null || (finalPickup ? !seal.arrived() : !seal.playerId().equals(entity.getUUID()))) return null;
        var ledger = CacheLedger.get(entity.getServer());
        if (!ParcelAuthentication.validFluid(ledger, entity.registryAccess(), box, seal)) return null;
        FluidVariantKey requested;
        try {
            // An undecodable variant is a rejection, not an error.
            requested = FluidVariantKey.decode(seal.variant(), entity.registryAccess());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        var target = ledger.fluidParcelTarget(
                seal.cacheId(), requested, seal.filterRevision());
        // The parcel's current route must point at the very cache being delivered to.
        if (target == null || !target.cacheId().equals(handle.cacheId())) return null;
        var existing = ledger.find(handle.cacheId());
        FluidParcelIntake.Plan plan;
        try {
            plan = FluidParcelIntake.simulate(
                    existing.fluids().state(), box, requested, seal.requestId(), seal.arrived(),
                    entity.registryAccess());
        } catch (IllegalArgumentException rejected) {
            return null;
        }
        var returned = plan.remainder();
        if (!finalPickup && !returned.isEmpty()
                && existing.fluids().hasResidual(requested)) return null;
        // An arrived parcel or a final pickup must move some fluid to count.
        if ((finalPickup || seal.arrived()) && plan.moved() == 0) return null;
        var fluids = existing.fluids().withState(plan.state());
        if (!returned.isEmpty()) {
            // The leftover gets a seal with the same parcel, player, request, variant and address
            // but the routed cache and current revision, marked arrived.
            ParcelAuthentication.applyFluid(ledger, entity.registryAccess(), returned,
                    new ParcelSeal(seal.parcelId(), target.cacheId(), seal.playerId(),
                            seal.requestId(), seal.variant(), target.revision(),
                            seal.address(), true, ""));
            fluids = fluids.withResidual(requested, returned);
        } else if (finalPickup) {
            // A final pickup that fit entirely clears the variant's residual.
            fluids = fluids.withResidual(requested, ItemStack.EMPTY);
        }
        // Nothing is handed back to the entity; any leftover lives in the residual.
        return new ParcelReceipt(existing.withFluids(fluids), ItemStack.EMPTY, plan.moved());
    }
}
