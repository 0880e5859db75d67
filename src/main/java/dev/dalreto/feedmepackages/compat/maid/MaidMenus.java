/*
 * Finds the maid mod's main panel container class and its getMaid accessor by reflection, so the
 * panel can be recognised and its maid read without a compile-time link. The lookup runs once,
 * when Api is first touched. A failed lookup logs a warning and leaves BRIDGE null, and supports
 * is then false for every menu.
 */
package dev.dalreto.feedmepackages.compat.maid;

import dev.dalreto.feedmepackages.FeedMePackages;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Optional reflective discovery of the maid main panel through the native menu API. */
public final class MaidMenus {
    private MaidMenus() {}

    private record Bridge(Class<?> type, Method maid) {}

    /**
     * Holder class, so the reflective lookup runs on first use rather than when MaidMenus is
     * loaded.
     */
    private static final class Api {
        private static final Bridge BRIDGE = discover();

        private static Bridge discover() {
            try {
                final var type = Class.forName("com.github.tartaricacid.touhoulittlemaid.inventory.container.MaidMainContainer");
                return new Bridge(type, type.getMethod("getMaid"));
            } catch (final ReflectiveOperationException | LinkageError unavailable) {
                FeedMePackages.LOGGER.warn("FMP maid panel unavailable: native menu API changed; native consumption is unaffected", unavailable);
                return null;
            }
        }
    }

    public static boolean supports(final AbstractContainerMenu menu) {
        // enabled is checked first, so with compatibility off Api is never initialised and no
        // lookup or warning happens.
        return MaidCompatibility.enabled() && Api.BRIDGE != null && Api.BRIDGE.type().isInstance(menu);
    }

    public static LivingEntity target(final AbstractContainerMenu menu) {
        if (!supports(menu)) { return null; }
        try {
            // A result that is not a LivingEntity gives null, while a failing reflective call is
            // rethrown as IllegalStateException.
            return Api.BRIDGE.maid().invoke(menu) instanceof final LivingEntity maid ? maid : null;
        } catch (final ReflectiveOperationException broken) {
            throw new IllegalStateException("Cannot resolve the native maid menu target", broken);
        }
    }
}
