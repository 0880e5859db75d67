/*
 * Filters which item and fluid variants a cache may hold, using tags plus allow and deny lists
 * from the configuration, and resizes a stored cache to the capacity the configuration gives its
 * level. The admits overloads share one order: an allow match wins, then a deny match rejects, and
 * anything unmatched is admitted. synchronize() reads the cache record from the ledger, works out
 * the target capacity and writes back a resized copy unless nothing changed or the cache is busy.
 */
package dev.dalreto.feedmepackages.service;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.domain.CacheCapacity;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.domain.MaterialVariant;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Decides which variants a cache admits and keeps a cache's capacity in sync with the configuration.
 */
public final class CachePolicy {
    private CachePolicy() {}

    public static final TagKey<Item> DENIED = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "cache_denied"));
    public static final TagKey<Item> ALLOWED = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "cache_allowed"));

    /**
     * Same path as the item tags but in the fluid registry, so datapacks fill them separately.
     */
    public static final TagKey<Fluid> FLUID_DENIED = TagKey.create(Registries.FLUID,
            ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "cache_denied"));
    public static final TagKey<Fluid> FLUID_ALLOWED = TagKey.create(Registries.FLUID,
            ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "cache_allowed"));

    public static boolean admits(ItemVariantKey variant, HolderLookup.Provider registries) {
        ItemStack stack = variant.stack(registries, 1);
        FmpConfig.Rules rules = FmpConfig.rules();
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Allow is checked before deny, so an item listed by id in allowed stays admitted even if
        // a tag it carries, such as "#c:ingots", is listed in denied. Config entries name tags
        // with a leading #.
        if (rules.allowed().contains(itemId)
                || stack.is(ALLOWED)
                || stack.getTags().anyMatch(tag -> rules.allowed().contains("#" + tag.location())))
            return true;
        if (rules.denied().contains(itemId)
                || stack.is(DENIED)
                || stack.getTags().anyMatch(tag -> rules.denied().contains("#" + tag.location())))
            return false;
        return true;
    }

    public static boolean admits(FluidVariantKey variant, HolderLookup.Provider registries) {
        FluidStack stack = variant.stack(registries, 1);
        FmpConfig.Rules rules = FmpConfig.rules();
        String fluidId = BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString();
        if (rules.allowed().contains(fluidId)
                || stack.is(FLUID_ALLOWED)
                || stack.getTags().anyMatch(tag -> rules.allowed().contains("#" + tag.location())))
            return true;
        if (rules.denied().contains(fluidId)
                || stack.is(FLUID_DENIED)
                || stack.getTags().anyMatch(tag -> rules.denied().contains("#" + tag.location())))
            return false;
        return true;
    }

    public static boolean admits(MaterialVariant variant, HolderLookup.Provider registries) {
        if (variant instanceof ItemVariantKey item) return admits(item, registries);
        if (variant instanceof FluidVariantKey fluid) return admits(fluid, registries);
        // Any other MaterialVariant kind is refused.
        return false;
    }

    public static void synchronize(CacheLedger ledger, CacheHandle handle) {
        CacheRecord cache = ledger.find(handle.cacheId());
        // The target is the configured capacity for the cache's level, grown by its expansion
        // links.
        CacheCapacity target = FmpConfig.rules()
                .capacity(cache.state().level())
                .expanded(cache.expansionLinks());
        // Returns early when the cache is already at target, or while a crafting reservation or
        // fluid action is running on this cache, leaving the size unchanged for now.
        if (cache.state().capacity().equals(target)
                || CraftingReservations.operating(handle.cacheId())
                || FluidActions.operating(handle.cacheId())) return;
        CacheEdit<ItemVariantKey> edit = cache.state().edit();
        edit.resize(target);
        // The revision read at the start is passed with the new record, tying the replacement to
        // the state the edit was built from.
        ledger.replace(handle, cache.state().revision(), cache.withState(edit.finish()));
    }
}
