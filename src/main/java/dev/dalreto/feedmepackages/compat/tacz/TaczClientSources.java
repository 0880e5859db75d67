/*
 * Lets the client's TaCZ ammo text, fire count and reload animation take into account extra ammo
 * stacks from TaczMaterials.clientHints. It reaches TaCZ's public API through reflection. ready()
 * resolves the needed classes and methods once and caches them in api. Each public method calls
 * ready() first and returns the caller's own value when it is false. A reflective error in any
 * later call goes through unavailable, which sets failed, and the port then stays off.
 */
package dev.dalreto.feedmepackages.compat.tacz;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class TaczClientSources {
    /**
     * The item-interface methods are invoked with the stack's item as receiver and the stacks as
     * arguments, while needsAmmo is invoked on the player itself.
     */
    private record Api(
        Class<?> gun,
        Class<?> ammo,
        Class<?> box,
        Method inventory,
        Method dummy,
        Method ammoMatches,
        Method boxMatches,
        Method boxCount,
        Method creative,
        Method allCreative,
        Method needsAmmo,
        Method gunId
    ) {
    }

    private static Api api;

    /**
     * Set before the lookup starts, so a lookup that throws is not retried.
     */
    private static boolean attempted;

    /**
     * Once true it never resets, and ready() returns false from then on.
     */
    private static boolean failed;

    private TaczClientSources() {
    }

    public static boolean ready() {
        if (!OptionalMixins.taczClientCompatible() || failed) return false;

        if (!attempted) {
            attempted = true;

            try {
                var gun = Class.forName("com.tacz.guns.api.item.IGun");
                var ammo = Class.forName("com.tacz.guns.api.item.IAmmo");
                var box = Class.forName("com.tacz.guns.api.item.IAmmoBox");
                api = new Api(
                    gun,
                    ammo,
                    box,
                    gun.getMethod("useInventoryAmmo", ItemStack.class),
                    gun.getMethod("useDummyAmmo", ItemStack.class),
                    ammo.getMethod("isAmmoOfGun", ItemStack.class, ItemStack.class),
                    box.getMethod("isAmmoBoxOfGun", ItemStack.class, ItemStack.class),
                    box.getMethod("getAmmoCount", ItemStack.class),
                    box.getMethod("isCreative", ItemStack.class),
                    box.getMethod("isAllTypeCreative", ItemStack.class),
                    Class.forName("com.tacz.guns.api.entity.IGunOperator").getMethod("needCheckAmmo"),
                    gun.getMethod("getGunId", ItemStack.class)
                );
            } catch (ReflectiveOperationException | LinkageError exception) {
                unavailable(exception);
            }
        }

        // api stays null only when the lookup threw, and then failed is set as well.
        return api != null && !failed;
    }

    private static void unavailable(Throwable cause) {
        // Only the first failure is logged; later calls just keep the flag set.
        if (!failed) {
            FeedMePackages.LOGGER.warn("FMP TaCZ client quantity port disabled: public API failed", cause);
        }

        failed = true;
    }

    /**
     * Returns an inventory view with the hint stacks appended after the native slots, so HUD code
     * that scans an Inventory sees them. Example: 41 native slots and 2 hints give 43 slots, and
     * slot 42 returns a copy of the second hint.
     */
    public static Inventory hudSources(Inventory original, ItemStack gun) {
        if (!ready()) return original;

        var hints = TaczMaterials.clientHints(gun);
        if (hints.isEmpty()) return original;

        // Only size and item lookup are redirected; any other Inventory method acts on this new
        // instance's own empty contents.
        return new Inventory(original.player) {
            @Override
            public int getContainerSize() {
                return original.getContainerSize() + hints.size();
            }

            @Override
            public ItemStack getItem(int slot) {
                int nativeSize = original.getContainerSize();
                // Each read copies the hint, so callers never change the shared list's stacks.
                return slot < nativeSize ? original.getItem(slot) : hints.get(slot - nativeSize).copy();
            }
        };
    }

    /**
     * Counts rounds the gun could draw: matching loose ammo plus matching box contents in the
     * player's inventory plus every hint, never below original. Guns that skip inventory ammo or
     * use dummy ammo keep original.
     */
    public static int firingCount(ItemStack gun, int original) {
        if (!ready() || !api.gun.isInstance(gun.getItem())) return original;

        var hints = TaczMaterials.clientHints(gun);
        var player = Minecraft.getInstance().player;
        if (hints.isEmpty() || player == null) return original;

        try {
            if (!(boolean) api.inventory.invoke(gun.getItem(), gun) || (boolean) api.dummy.invoke(gun.getItem(), gun)) {
                return original;
            }

            // Summed as a long and clamped to int range at the end. Example: original 30, 20 loose
            // rounds and one 64-count hint give max(30, 84) = 84.
            long total = 0L;
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                var stack = player.getInventory().getItem(slot);
                if (stack.isEmpty()) continue;

                if (api.ammo.isInstance(stack.getItem()) && (boolean) api.ammoMatches.invoke(stack.getItem(), gun, stack)) {
                    total += stack.getCount();
                }

                if (api.box.isInstance(stack.getItem()) && (boolean) api.boxMatches.invoke(stack.getItem(), gun, stack)) {
                    // A matching creative box means unlimited ammo, so the scan stops with a fixed
                    // 9999.
                    if (creativeBox(stack)) return 9999;
                    total += (int) api.boxCount.invoke(stack.getItem(), stack);
                }
            }

            for (var hint : hints) {
                total += hint.getCount();
            }

            return Math.max(original, Math.clamp(total, 0, Integer.MAX_VALUE));
        } catch (ReflectiveOperationException | LinkageError exception) {
            unavailable(exception);
            return original;
        }
    }

    /**
     * Prefixes the native text with ≥ when some hint holds at least 4096 items, marking the shown
     * count as a lower bound. The text stays unchanged in several cases: creative-mode players,
     * guns that need no ammo check or use dummy ammo, currentCount set on a gun without inventory
     * ammo, and when a matching creative box is carried.
     */
    public static String format(String nativeText, boolean currentCount) {
        if (!ready()) return nativeText;

        var player = Minecraft.getInstance().player;
        if (player == null || player.getAbilities().instabuild) return nativeText;

        var gun = player.getMainHandItem();
        if (gun.isEmpty() || !api.gun.isInstance(gun.getItem())) return nativeText;

        try {
            if (!(boolean) api.needsAmmo.invoke(player)
                || (boolean) api.dummy.invoke(gun.getItem(), gun)
                || currentCount && !(boolean) api.inventory.invoke(gun.getItem(), gun)) {
                return nativeText;
            }

            var hints = TaczMaterials.clientHints(gun);
            if (hints.stream().noneMatch(stack -> stack.getCount() >= 4096)) return nativeText;

            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                var stack = player.getInventory().getItem(slot);
                if (!stack.isEmpty()
                    && api.box.isInstance(stack.getItem())
                    && (boolean) api.boxMatches.invoke(stack.getItem(), gun, stack)
                    && creativeBox(stack)) {
                    return nativeText;
                }
            }

            return "≥" + nativeText;
        } catch (ReflectiveOperationException | LinkageError exception) {
            unavailable(exception);
            return nativeText;
        }
    }

    /**
     * True only when the local player views through its own camera and holds in its main hand the
     * same gun item with an equal gun id. That held gun must also not use dummy ammo and must have
     * hints.
     */
    public static boolean animationAmmo(ItemStack gun) {
        var mc = Minecraft.getInstance();
        if (!ready() || mc.player == null || mc.cameraEntity != mc.player || gun == null || gun.isEmpty()
            || !api.gun.isInstance(gun.getItem())) {
            return false;
        }

        var held = mc.player.getMainHandItem();
        if (held.isEmpty() || held.getItem() != gun.getItem()) return false;

        try {
            if (!api.gunId.invoke(gun.getItem(), gun).equals(api.gunId.invoke(held.getItem(), held))) return false;
            return !(boolean) api.dummy.invoke(held.getItem(), held) && !TaczMaterials.clientHints(held).isEmpty();
        } catch (ReflectiveOperationException | LinkageError failed) {
            unavailable(failed);
            return false;
        }
    }

    /**
     * Either creative flag counts; callers catch the reflective exceptions this throws.
     */
    private static boolean creativeBox(ItemStack stack) throws ReflectiveOperationException {
        return (boolean) api.creative.invoke(stack.getItem(), stack) || (boolean) api.allCreative.invoke(stack.getItem(), stack);
    }

}
