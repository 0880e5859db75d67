/*
 * Bridges to an optional fluid-package mod purely through reflection, so this class loads and
 * answers even when that mod is absent or its public methods differ. The method handles are looked
 * up once, lazily, when Holder is first touched. status() then reports MISSING, READY or
 * INCOMPATIBLE, and the entry points check it before invoking anything native. A reflective
 * failure at any time goes through fail(), whose static flag turns status to INCOMPATIBLE from
 * then on. Reads, key building, creation and partial debits each verify their result by reading it
 * back through the native reader.
 */
package dev.dalreto.feedmepackages.compat.fluidlogistics;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.logistics.ParcelEnvelope;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidPackages {
    private FluidPackages() {}

    public enum Status {
        MISSING,
        READY,
        INCOMPATIBLE
    }

    /**
     * Item ids of the four native package variants, matched against raw tags by
     * unavailableResidual.
     */
    private static final Set<String> NATIVE_PACKAGES = Set.of(
            "fluidlogistics:fluid_package",
            "fluidlogistics:fluid_package_exposed",
            "fluidlogistics:fluid_package_weathered",
            "fluidlogistics:fluid_package_oxidized");

    private static boolean failed;

    /**
     * True only when the mod is not loaded and the raw tag holds exactly one of those items, e.g.
     * id "fluidlogistics:fluid_package" with integer count 1; a count of 2, or a count stored
     * under another tag type, gives false.
     */
    public static boolean unavailableResidual(CompoundTag raw) {
        return !ModList.get().isLoaded("fluidlogistics")
                && raw.contains("id", Tag.TAG_STRING)
                && NATIVE_PACKAGES.contains(raw.getString("id"))
                && raw.contains("count", Tag.TAG_INT)
                && raw.getInt("count") == 1;
    }

    /** Reflected FluidLogistics methods; a mismatch disables only fluid parcels. */
    private record Api(Method family, Method read, Method writeTank, Method create, Method capacity,
            Method key, Method keyFluid, DataComponentType<?> contents, Method writePackage) {}

    /**
     * Initialization-on-demand holder: discover() runs once, when API is first read, and a null
     * result stays null for the life of the class.
     */
    private static final class Holder {
        private static final Api API = discover();
    }

    public static Status status() {
        if (!ModList.get().isLoaded("fluidlogistics")) return Status.MISSING;
        // The flag is read on every call, so a failure after a successful discovery also yields
        // INCOMPATIBLE.
        return Holder.API == null || failed ? Status.INCOMPATIBLE : Status.READY;
    }

    /**
     * Returns null when the mod is absent or a required method is missing. Only a missing registry
     * field is tolerated, which leaves both contents and writePackage null; if the field exists
     * but its writer method does not, the whole discovery fails.
     */
    private static Api discover() {
        if (!ModList.get().isLoaded("fluidlogistics")) return null;
        try {
            String base = "com.yision.fluidlogistics.content.logistics.fluidPackage.";
            DataComponentType<?> contents = null;
            Method writePackage = null;
            Class<?> components = Class.forName("com.yision.fluidlogistics.registry.AllDataComponents");
            try {
                contents = (DataComponentType<?>) components.getField("PACKAGE_FLUID_CONTENT").get(null);
                writePackage = method(base + "FluidPackageContentHelper", "setCanonicalContents",
                        void.class, ItemStack.class, FluidStack.class);
            } catch (NoSuchFieldException ignored) {
                // Without the component, remainder() falls back to rewriting the tank item.
            }
            return new Api(
                    method(base + "FluidPackageItem", "isFluidPackage", boolean.class, ItemStack.class),
                    method(base + "FluidPackageContentHelper", "getSingleContainedFluid", FluidStack.class, ItemStack.class),
                    method(base + "CompressedTankItem", "setFluid", void.class, ItemStack.class, FluidStack.class),
                    method(base + "FluidPackageContentHelper", "createCanonicalPackage", ItemStack.class, FluidStack.class),
                    method(base + "CompressedTankItem", "getCapacity", int.class),
                    method("com.yision.fluidlogistics.api.packager.PackageResourceTypes", "createFluidKey", ItemStack.class, FluidStack.class),
                    method("com.yision.fluidlogistics.api.packager.PackageResourceTypes", "getFluid", FluidStack.class, ItemStack.class),
                    contents, writePackage);
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            fail(incompatible);
            return null;
        }
    }

    /**
     * Loads the class without initializing it and accepts only a public static method with exactly
     * these parameter types and this exact return type; anything else is raised as
     * NoSuchMethodException, which discover() treats as incompatible.
     */
    private static Method method(String type, String name, Class<?> result, Class<?>... parameters)
            throws ReflectiveOperationException {
        Method method = Class.forName(type, false, FluidPackages.class.getClassLoader())
                .getMethod(name, parameters);
        if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != result) {
            throw new NoSuchMethodException(type + "." + name);
        }
        return method;
    }

    private static void fail(Throwable error) {
        // Only the first failure is logged; later failures just keep the flag set.
        if (!failed) FeedMePackages.LOGGER.warn(
                "FMP FluidLogistics public interface unavailable; fluid parcels remain with their carrier", error);
        failed = true;
    }

    public static boolean isFamily(ItemStack box) {
        if (box.isEmpty() || status() != Status.READY) return false;
        try {
            // The native check receives a copy, so it cannot modify the caller's stack.
            return (boolean) Holder.API.family().invoke(null, box.copy());
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            fail(unavailable);
            return false;
        }
    }

    public static boolean isContentsComponent(DataComponentType<?> type) {
        // Compares by identity with the registered component type; false whenever the bridge is
        // not READY.
        return status() == Status.READY && type == Holder.API.contents();
    }

    public static boolean hasFluidContents(ItemStack box) {
        return status() == Status.READY && Holder.API.contents() != null && box.has(Holder.API.contents());
    }

    public static FluidStack read(ItemStack box) {
        // Empty unless the stack passes both the local envelope check and the native family check;
        // the native result is copied so the caller owns it.
        if (!ParcelEnvelope.recognized(box) || !isFamily(box)) return FluidStack.EMPTY;
        try {
            return ((FluidStack) Holder.API.read().invoke(null, box.copy())).copy();
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            fail(unavailable);
            return FluidStack.EMPTY;
        }
    }

    /**
     * Capacity of one native tank, clamped at zero; 0 when not READY, which makes create() reject
     * every non-empty fluid.
     */
    public static int capacity() {
        if (status() != Status.READY) return 0;
        try {
            return Math.max(0, (int) Holder.API.capacity().invoke(null));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            fail(unavailable);
            return 0;
        }
    }

    /**
     * Builds a one-unit request key for the fluid's variant: 1000 mB of water is normalized to 1,
     * the key is built, and the fluid read back from it must match that normalized stack exactly,
     * with key count 1, or an empty stack is returned.
     */
    public static ItemStack requestKey(FluidStack fluid) {
        if (fluid.isEmpty() || status() != Status.READY) return ItemStack.EMPTY;
        try {
            FluidStack normalized = fluid.copyWithAmount(1);
            ItemStack key = ((ItemStack) Holder.API.key().invoke(null, normalized.copy())).copy();
            FluidStack actual = (FluidStack) Holder.API.keyFluid().invoke(null, key.copy());
            return key.getCount() == 1 && FluidStack.matches(normalized, actual)
                    ? key
                    : ItemStack.EMPTY;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            fail(unavailable);
            return ItemStack.EMPTY;
        }
    }

    public static ItemStack create(FluidStack fluid) {
        // Rejects empty or over-capacity amounts before touching the native factory, then reads
        // the new parcel back and throws if its fluid differs in type, amount or components.
        if (fluid.isEmpty() || fluid.getAmount() > capacity()) {
            throw new IllegalArgumentException("Unsupported fluid parcel amount");
        }
        try {
            ItemStack box = ((ItemStack) Holder.API.create().invoke(null, fluid.copy())).copy();
            if (!FluidStack.matches(fluid, read(box))) {
                throw new IllegalArgumentException("Native fluid parcel altered its contents");
            }
            return box;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            fail(unavailable);
            throw new IllegalArgumentException("Fluid parcel factory unavailable", unavailable);
        }
    }

    /**
     * Returns a copy of the parcel holding what is left after consuming the
     * given amount, or an empty stack when nothing remains.  The native
     * component writer is used when present; otherwise the tank item in slot
     * zero of the package contents is rewritten.
     */
    public static ItemStack remainder(ItemStack original, int consumed) {
        // read() yields EMPTY unless original is a recognized parcel of the family, so any other
        // stack is rejected as an invalid debit.
        FluidStack fluid = read(original);
        if (fluid.isEmpty() || consumed < 0 || consumed > fluid.getAmount()) {
            throw new IllegalArgumentException("Invalid fluid parcel debit");
        }
        // A 1000 parcel with consumed 250 leaves 750; consuming all 1000 returns EMPTY.
        int remaining = fluid.getAmount() - consumed;
        if (remaining == 0) return ItemStack.EMPTY;
        ItemStack result = original.copy();
        // With consumed 0 the copy keeps its contents unchanged and only the seal below is
        // removed.
        if (consumed > 0) {
            try {
                if (Holder.API.writePackage() != null && hasFluidContents(original)) {
                    Holder.API.writePackage().invoke(null, result, fluid.copyWithAmount(remaining));
                } else {
                    // The fallback builds a fresh nine-slot contents list holding only the
                    // rewritten tank in slot zero, so other slots of the original contents are not
                    // carried over.
                    ItemStack tank = PackageItem.getContents(original).getStackInSlot(0).copy();
                    Holder.API.writeTank().invoke(null, tank, fluid.copyWithAmount(remaining));
                    NonNullList<ItemStack> contents = NonNullList.withSize(9, ItemStack.EMPTY);
                    contents.set(0, tank);
                    result.set(AllDataComponents.PACKAGE_CONTENTS,
                            ItemContainerContents.fromItems(contents));
                }
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                fail(unavailable);
                throw new IllegalArgumentException("Fluid parcel edit unavailable", unavailable);
            }
            // The read-back throws if the writer changed the fluid's variant or left a different
            // amount.
            if (!FluidStack.matches(fluid.copyWithAmount(remaining), read(result))) {
                throw new IllegalArgumentException("Fluid parcel remainder did not preserve the exact variant");
            }
        }
        // The seal is removed from every non-empty remainder, including one where nothing was
        // consumed.
        result.remove(FmpRegistries.FLUID_PARCEL_SEAL.get());
        return result;
    }
}
