/*
 * Works out how much of a fluid parcel a cache would take, on an edit of the given state rather
 * than the live cache. The box's fluid must match the requested variant exactly and have a filter
 * slot, or IllegalArgumentException is thrown. Fluid is inserted only if CachePolicy admits the
 * variant, and the leftover box and the new state come back in a Plan with the amount moved.
 */
package dev.dalreto.feedmepackages.fluid;

import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.service.CachePolicy;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidParcelIntake {
    private FluidParcelIntake() {
    }

    public record Plan(CacheState<FluidVariantKey> state, ItemStack remainder, int moved) {
        public Plan {
            // Copying on construction and again on read keeps the Plan's stack unshared with
            // callers.
            remainder = remainder.copy();
        }

        @Override
        public ItemStack remainder() {
            return remainder.copy();
        }
    }

    public static Plan simulate(
            CacheState<FluidVariantKey> state,
            ItemStack box,
            FluidVariantKey requested,
            UUID requestId,
            boolean arrived,
            HolderLookup.Provider registries) {
        FluidStack contents = FluidPackages.read(box);
        if (contents.isEmpty() || !requested.equals(FluidVariantKey.of(contents, registries))) {
            throw new IllegalArgumentException("Unrecognized fluid parcel or mismatched exact variant");
        }
        int slot = state.find(requested);
        if (slot < 0) {
            throw new IllegalArgumentException("No matching fluid filter");
        }
        CacheEdit<FluidVariantKey> edit = state.edit();
        // When the policy refuses the variant, inserted is 0 and that is what the remainder is
        // computed from.
        int inserted = CachePolicy.admits(requested, registries)
                ? edit.insert(slot, requested, contents.getAmount()) : 0;
        ItemStack remainder = FluidPackages.remainder(box, inserted);
        if (!arrived) {
            // Arrival is recorded with the parcel's full amount, not the inserted part: 600 of
            // 1000 mB inserted still records 1000.
            edit.arrived(requestId, contents.getAmount());
        }
        return new Plan(edit.finish(), remainder, inserted);
    }
}
