// Stand-in for the EMI API (not served here): takes an ingredient dragged out of EMI and dropped on a screen.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiIngredient;
import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface EmiDragDropHandler<T extends Screen> {
    /** True when the drop was consumed; false leaves it to other handlers. */
    boolean dropStack(T screen, EmiIngredient stack, int x, int y);
}
