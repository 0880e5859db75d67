/*
 * Connects an optional maid mod's entities to the package logistics endpoints, reaching the mod
 * only through reflection. initialize resolves the maid class, two inventory getters and a Curios
 * check once, registers tick, leave-level and interact listeners, and only then sets ready; public
 * entry points test ready or isMaid before touching any resolved handle. Each server tick hands
 * received stacks from the maid's inventory to her endpoint and then runs supply. Inserts and
 * carrier returns try the maid's inventory first, and carriers can fall back to her cache ledger.
 * Reflective errors become unchecked exceptions through failure.
 */
package dev.dalreto.feedmepackages.compat.maid;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.logistics.ReceiveService;
import dev.dalreto.feedmepackages.logistics.ReturnService;
import dev.dalreto.feedmepackages.logistics.SupplyService;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Maid-only adapter between TLM's native inventory API and FMP endpoints. */
public final class MaidCompatibility {
    private static final String ROOT = "com.github.tartaricacid.touhoulittlemaid.";
    /**
     * These handles stay null until initialize resolves them, and they are read only after ready
     * is true.
     */
    private static Class<?> maidType;
    private static Method backpack;
    private static Method availableInventory;
    private static Method curiosEnabled;
    /**
     * Becomes true only after every lookup and listener registration has succeeded.
     */
    private static boolean ready;
    /**
     * Set before the mod check, so an absent mod or a failed lookup is never retried on a later
     * call.
     */
    private static boolean initialized;
    private MaidCompatibility() {}

    public static boolean ready() { return ready; }
    /**
     * The ready test short-circuits first, so maidType is never dereferenced while it is still
     * null.
     */
    public static boolean isMaid(Object entity) { return ready && maidType.isInstance(entity); }
    /** True only when maid support is enabled in the config and TLM reports Curios as loaded or enabled. */
    public static boolean enabled() {
        if (!ready || !FmpConfig.maidEnabled()) return false;
        try {
            // The Curios check is static, so it is invoked with a null receiver and its result is
            // unboxed.
            return (boolean) curiosEnabled.invoke(null);
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        if (!ModList.get().isLoaded("touhou_little_maid")) return;
        try {
            maidType = Class.forName(ROOT + "entity.passive.EntityMaid");
            backpack = maidType.getMethod("getAvailableBackpackInv");
            availableInventory = maidType.getMethod("getAvailableInv", boolean.class);
            // inventory casts this getter's result, so any other return type disables the
            // integration here, not later.
            if (!IItemHandlerModifiable.class.isAssignableFrom(backpack.getReturnType()))
                throw new NoSuchMethodException("Maid backpack is not a native modifiable handler");
            curiosEnabled = Class.forName(ROOT + "compat.curios.CuriosCompat")
                .getMethod("isLoadedOrEnable");
            NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
                // Ticks run only on the server side and only for entities that pass isMaid.
                if (event.getEntity() instanceof LivingEntity maid && !maid.level().isClientSide && isMaid(maid))
                    tick(maid);
            });
            NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
                if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity entity
                    && isMaid(entity)) ReturnService.forget(entity);
            });
            // HIGHEST priority with receiveCanceled false runs the handover ahead of other
            // interact handlers and skips events that are already cancelled.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                PlayerInteractEvent.EntityInteract.class, MaidCompatibility::handover);
            // If MaidCouriers.initialize throws, the catch sets ready back to false; the listeners
            // stay registered but see isMaid as false.
            ready = true;
            MaidCouriers.initialize();
            FeedMePackages.LOGGER.info("FMP maid native inventory ports registered");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException incompatible) {
            // A different API disables only this optional integration.
            ready = false;
            FeedMePackages.LOGGER.warn("FMP maid compatibility disabled: native event API unavailable", incompatible);
        }
    }

    private static void handover(PlayerInteractEvent.EntityInteract event) {
        // The handover runs only for a server player who owns the maid and stands in the same
        // level.
        if (event.getLevel().isClientSide()
            || !(event.getEntity() instanceof ServerPlayer player)
            || !(event.getTarget() instanceof TamableAnimal pet)
            || !isMaid(pet) || !pet.isOwnedBy(player) || pet.level() != player.level()) return;
        ItemStack held = event.getItemStack();
        if (!MaidPackageHandover.addressedTo(held, pet)) return;
        // The event is cancelled only when at least one item was delivered; otherwise normal
        // interaction continues.
        if (MaidPackageHandover.deliver(player, pet, held) > 0) event.setCanceled(true);
    }

    public static IItemHandlerModifiable inventory(LivingEntity maid) {
        if (!isMaid(maid)) throw new IllegalArgumentException("Not a supported maid");
        try { return (IItemHandlerModifiable) backpack.invoke(maid); }
        catch (ReflectiveOperationException exception) { throw failure(exception); }
    }

    /** The maid's native available inventory, used for pickups. */
    public static IItemHandlerModifiable pickupInventory(LivingEntity maid) {
        if (!isMaid(maid)) throw new IllegalArgumentException("Not a supported maid");
        // This uses the same getter as tick, but with argument false instead of true.
        try { return (IItemHandlerModifiable) availableInventory.invoke(maid, false); }
        catch (ReflectiveOperationException exception) { throw failure(exception); }
    }

    public static void tick(LivingEntity maid) {
        // The return check runs every 40 ticks (for example at tickCount 80 but not 81) and before
        // the access gate, so it runs even when access is inactive.
        if (maid.tickCount % 40 == 0) ReturnService.check(MaidAccess.endpoint(maid));
        AccessGate.Result access = MaidAccess.resolve(maid);
        // Inactive access skips advancements, couriers, receiving and supply for this tick.
        if (!access.active()) return;
        if (maid.tickCount % 40 == 0 && maid instanceof TamableAnimal pet)
            FmpAdvancement.maidWearsMax(pet, access);
        MaidCouriers.refresh(maid);
        // Hand every received stack in the available inventory to the endpoint and clear its slot.
        try {
            IItemHandlerModifiable available = (IItemHandlerModifiable)
                availableInventory.invoke(maid, true);
            // Every slot is offered, and a slot is emptied only when ReceiveService.receive
            // reports true.
            for (int i = 0; i < available.getSlots(); i++)
                if (ReceiveService.receive(MaidAccess.endpoint(maid), available.getStackInSlot(i)))
                    available.setStackInSlot(i, ItemStack.EMPTY);
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
        // Supply runs after receiving, so it sees the endpoint after this tick's received stacks.
        SupplyService.tick(MaidAccess.endpoint(maid));
    }

    /** All-or-nothing: simulates the whole insert before committing it. */
    public static boolean insertInto(LivingEntity maid, ItemStack stack) {
        if (!ready || !isMaid(maid) || stack.isEmpty()) return false;
        try {
            IItemHandlerModifiable available = (IItemHandlerModifiable)
                availableInventory.invoke(maid, false);
            // Simulation runs on a copy. For example, 64 items with 40 free in one slot and 10 in
            // another leave 14, so the method returns false and nothing is inserted.
            ItemStack preview = stack.copy();
            for (int i = 0; i < available.getSlots() && !preview.isEmpty(); i++)
                preview = available.insertItem(i, preview, true);
            if (!preview.isEmpty()) return false;
            // The commit pass repeats the same slot order on a fresh copy and reports success only
            // if nothing is left over.
            ItemStack rest = stack.copy();
            for (int i = 0; i < available.getSlots() && !rest.isEmpty(); i++)
                rest = available.insertItem(i, rest, false);
            return rest.isEmpty();
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    /** Returns a single carrier to the maid's inventory, or else into a matching writable slot of her cache. */
    public static boolean returnCarrier(LivingEntity maid, ItemStack carrier) {
        // Only a stack of exactly one item counts as a carrier.
        if (carrier == null || carrier.getCount() != 1) return false;
        if (insertInto(maid, carrier)) return true;
        AccessGate.Result access = MaidAccess.resolve(maid);
        // The cache is not edited while a crafting or fluid operation holds it.
        if (!access.active()
            || CraftingReservations.operating(access.handle().cacheId())
            || FluidActions.operating(access.handle().cacheId())) return false;
        CacheLedger ledger = CacheLedger.get(maid.getServer());
        CacheRecord before = ledger.find(access.handle().cacheId());
        ItemVariantKey key;
        try { key = ItemVariantKey.of(carrier, maid.registryAccess()); }
        catch (IllegalArgumentException unsupported) { return false; }
        // The cache must already have a writable slot holding this exact variant, because find
        // gives a negative index when there is none.
        int slot = before.state().find(key);
        if (slot < 0 || !before.state().writable(slot)) return false;
        CacheEdit<ItemVariantKey> edit = before.state().edit();
        if (edit.insert(slot, key, 1) != 1) return false;
        // The revision passed here is the one read into before, and the new record carries the
        // finished edit.
        ledger.replace(access.handle(), before.state().revision(), before.withState(edit.finish()));
        return true;
    }

    public static boolean canReceive(LivingEntity maid, ItemStack stack) {
        return ready && isMaid(maid) && stack != null && !stack.isEmpty()
            && ReceiveService.canReceive(MaidAccess.endpoint(maid), stack);
    }
    static RuntimeException failure(ReflectiveOperationException exception) {
        // The cause is unwrapped from InvocationTargetException so callers see the maid mod's own
        // exception.
        Throwable cause = exception instanceof InvocationTargetException wrapped
            ? wrapped.getCause() : exception;
        // Errors are rethrown directly, and checked causes are wrapped. The method returns the
        // exception, which lets callers write throw failure(exception).
        if (cause instanceof Error error) throw error;
        return cause instanceof RuntimeException runtime ? runtime
            : new IllegalStateException("Maid native API failed", cause);
    }
}
