// Stand-in for the EMI API (not served here): what a plugin can add to or remove from EMI.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiStack;
import java.util.function.Predicate;
import net.minecraft.client.gui.screens.Screen;

public interface EmiRegistry {
    void removeEmiStacks(Predicate<EmiStack> predicate);

    void addGenericExclusionArea(EmiExclusionArea<Screen> area);

    void addGenericDragDropHandler(EmiDragDropHandler<Screen> handler);
}
