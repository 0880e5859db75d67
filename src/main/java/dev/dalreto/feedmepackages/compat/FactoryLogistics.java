/*
 * Sends package requests to the create_factory_abstractions request API through reflection, and
 * classifies order-only package data. Six methods are resolved once, on first access to a lazily
 * loaded holder. ready gates every operation: the mod must be loaded, an optional mixin check must
 * pass, discovery must have succeeded, and no reflective call may have failed since. A failure
 * sets a flag that is never cleared, so the integration stays off until restart. prepare wraps the
 * item into a generic order, finds packagers, refuses if any packager is busy, and returns a plan
 * whose remaining count and send run later reflective calls.
 */
package dev.dalreto.feedmepackages.compat;

import com.google.common.collect.Multimap;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.logistics.DispatchScope;
import dev.dalreto.feedmepackages.logistics.PackageDispatch;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModList;

public final class FactoryLogistics {
    /**
     * Set by fail and never reset. Once true, ready returns false for good, and the warning in
     * fail is logged only the first time.
     */
    private static boolean failed;
    private FactoryLogistics() {}

    /**
     * Reflected handles: wrap, order, find and send are static; busy is called on each found
     * packager target; count is called on each found request.
     */
    private record Api(
            Method wrap, Method order, Method find, Method busy, Method count, Method send) {}

    /**
     * Holds the discovery result so discover runs once, on first access to API. ready reaches it
     * only after installed and factoryCompatible pass, because && short-circuits, so no lookup
     * happens when the mod is absent.
     */
    private static final class Holder {
        private static final Api API = discover();
    }

    public static boolean installed() {
        return ModList.get().isLoaded("create_factory_logistics");
    }

    public static boolean ready() {
        return installed()
                && OptionalMixins.factoryCompatible()
                && Holder.API != null
                && !failed;
    }

    /**
     * Loads the named class without running its static initializers, through this class's own
     * loader.
     */
    private static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName("ru.zznty.create_factory_abstractions." + name, false,
                FactoryLogistics.class.getClassLoader());
    }

    /**
     * getMethod matches parameter types exactly but ignores the return type and static modifier.
     * Both are checked here, and a mismatch throws NoSuchMethodException so discover treats it
     * like a missing method.
     */
    private static Method method(Class<?> owner, String name, Class<?> result, boolean isStatic,
            Class<?>... args) throws ReflectiveOperationException {
        Method method = owner.getMethod(name, args);
        if (method.getReturnType() != result
                || Modifier.isStatic(method.getModifiers()) != isStatic) {
            throw new NoSuchMethodException(owner.getName() + "." + name);
        }
        return method;
    }

    /**
     * Returns null on any missing class, signature mismatch or linkage error. ready then stays
     * false, and fail also sets the failure flag.
     */
    private static Api discover() {
        try {
            Class<?> stack = type("api.generic.stack.GenericStack");
            Class<?> order = type("generic.support.GenericOrder");
            Class<?> manager = type("generic.support.GenericLogisticsManager");
            return new Api(
                    method(stack, "wrap", stack, true, ItemStack.class),
                    method(order, "order", order, true, List.class),
                    method(manager, "findPackagersForRequest", Multimap.class, true, UUID.class,
                            order, IdentifiedInventory.class, String.class),
                    method(type("generic.support.GenericPackageTarget"),
                            "isTooBusyFor", boolean.class, false,
                            LogisticallyLinkedBehaviour.RequestType.class),
                    method(type("generic.support.GenericRequest"),
                            "getCount", int.class, false),
                    method(manager, "performPackageRequests", void.class, true, Multimap.class));
        } catch (ReflectiveOperationException | LinkageError mismatch) {
            fail(mismatch);
            return null;
        }
    }

    private static void fail(Throwable error) {
        if (!failed) {
            FeedMePackages.LOGGER.warn("FMP Factory Logistics dispatch unavailable; existing "
                    + "inventory and parcels remain intact", error);
        }
        failed = true;
    }

    /**
     * InvocationTargetException is a ReflectiveOperationException, so an exception thrown inside
     * the target also disables the integration. Callers of prepare and of the plan see it as
     * IllegalStateException.
     */
    private static Object invoke(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (ReflectiveOperationException | LinkageError failure) {
            fail(failure);
            throw new IllegalStateException("Factory Logistics native dispatch failed", failure);
        }
    }

    /**
     * Plans a native Factory Logistics request, or returns null when the integration is off,
     * no packager matches or a matching packager is too busy.
     */
    public static PackageDispatch.Plan prepare(UUID network, ItemStack template, int amount,
            String address) {
        // Config and readiness are checked on every call, so turning the setting off stops new
        // plans immediately.
        if (!FmpConfig.factoryLogisticsEnabled() || !ready()) {
            return null;
        }
        Api api = Holder.API;
        // The request is one generic stack holding amount copies of the template, placed in a
        // single-entry order.
        Object request = invoke(api.wrap(), null, template.copyWithCount(amount));
        Object orderValue = invoke(api.order(), null, List.of(request));
        @SuppressWarnings("unchecked")
        Multimap<Object, Object> found = (Multimap<Object, Object>) invoke(
                api.find(), null, network, orderValue, null, address);
        if (found.isEmpty()) {
            return null;
        }
        // One busy target under the RESTOCK request type cancels the whole plan, even when other
        // targets are free.
        for (Object target : found.keySet()) {
            if ((Boolean) invoke(api.busy(), target, LogisticallyLinkedBehaviour.RequestType.RESTOCK)) {
                return null;
            }
        }
        return new PackageDispatch.Plan() {
            // The request objects are captured once, but their counts are read again on every
            // remaining call. For example, counts 3 and 5 give 8. A negative count throws, and
            // addExact throws instead of wrapping if the long total overflows.
            private final List<Object> counters = List.copyOf(found.values());

            @Override public long remaining() {
                long total = 0;
                for (Object counter : counters) {
                    int value = (int) FactoryLogistics.invoke(api.count(), counter);
                    if (value < 0) {
                        throw new IllegalStateException("Negative native Factory request remainder");
                    }
                    total = Math.addExact(total, value);
                }
                return total;
            }

            @Override public void send() {
                // Sends the same multimap that find returned, so every matched packager receives
                // its part of the request.
                FactoryLogistics.invoke(api.send(), null, found);
            }
        };
    }

    /**
     * Marks a newly created box through DispatchScope only while the integration is enabled and
     * ready.
     */
    public static void stamp(ItemStack box) {
        if (FmpConfig.factoryLogisticsEnabled() && ready()) {
            DispatchScope.onCreated(box);
        }
    }

    /**
     * True only when the custom data holds nothing but Factory Logistics order fields.
     */
    public static boolean onlyOrderMetadata(CustomData data) {
        // Works on a copy of the tag. The root must hold exactly one key, Fragment, and it must be
        // a compound.
        CompoundTag root = data.copyTag();
        if (!root.getAllKeys().equals(Set.of("Fragment")) || !root.contains("Fragment", Tag.TAG_COMPOUND)) {
            return false;
        }
        CompoundTag fragment = root.getCompound("Fragment");
        Set<String> names = Set.of(
                "OrderId", "LinkIndex", "IsFinalLink", "Index", "IsFinal", "OrderContext");
        // Rejects any key outside the allowed set. The checks below make every key except
        // OrderContext required. Example: OrderId, LinkIndex and Index as ints plus IsFinalLink
        // and IsFinal as bytes returns true, and adding one more key returns false.
        if (!names.containsAll(fragment.getAllKeys())) {
            return false;
        }
        for (String key : List.of("OrderId", "LinkIndex", "Index")) {
            if (!fragment.contains(key, Tag.TAG_INT)) {
                return false;
            }
        }
        for (String key : List.of("IsFinalLink", "IsFinal")) {
            if (!fragment.contains(key, Tag.TAG_BYTE)) {
                return false;
            }
        }
        if (!fragment.contains("OrderContext")) {
            return true;
        }
        if (!fragment.contains("OrderContext", Tag.TAG_COMPOUND)) {
            return false;
        }
        CompoundTag context = fragment.getCompound("OrderContext");
        // OrderContext must hold exactly Entries and Crafts, both lists. The element types of
        // those lists are not checked.
        return context.getAllKeys().equals(Set.of("Entries", "Crafts"))
                && context.contains("Entries", Tag.TAG_LIST)
                && context.contains("Crafts", Tag.TAG_LIST);
    }
}
