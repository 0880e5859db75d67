/*
 * Finds how far left a maid container screen's extra layout areas reach, so a panel can be placed
 * past them, by calling the screen's getExclusionArea method through reflection.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.FeedMePackages;

import java.lang.reflect.Method;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

final class MaidPanelAnchor {
    private MaidPanelAnchor() {
    }

    private static final class Api {
        /**
         * Resolved once, when Api is first used; null, after logging a warning, if the class or
         * method cannot be found.
         */
        static final Method AREAS = discover();

        private static Method discover() {
            try {
                return Class.forName("com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui")
                        .getMethod("getExclusionArea");
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                FeedMePackages.LOGGER.warn("FMP maid layout areas unavailable; using the native menu edge", unavailable);
                return null;
            }
        }
    }

    static int left(AbstractContainerScreen<?> screen) {
        var left = screen.getGuiLeft();
        var areas = Api.AREAS;
        // Other screens, or a missing method, fall back to the GUI's left edge.
        if (areas == null || !areas.getDeclaringClass().isInstance(screen)) return left;
        try {
            // Only rectangles that overlap the GUI vertically count, and the leftmost x wins:
            // guiLeft 100 with one such area at x 70 gives 70.
            if (areas.invoke(screen) instanceof Iterable<?> result)
                for (Object area : result)
                    if (area instanceof Rect2i rect && rect.getY() < screen.getGuiTop() + screen.getYSize()
                            && rect.getY() + rect.getHeight() > screen.getGuiTop())
                        left = Math.min(left, rect.getX());
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Cannot read the maid menu's layout areas", failed);
        }
        return left;
    }
}
