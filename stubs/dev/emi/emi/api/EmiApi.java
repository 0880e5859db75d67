// Stand-in for the EMI API (not served here): EMI's static entry points.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.EmiStackInteraction;
import net.minecraft.world.item.ItemStack;

public final class EmiApi {
    private EmiApi() {}

    /** EMI draws no stacks here, so nothing is ever under the cursor. */
    public static EmiStackInteraction getHoveredStack(int mouseX, int mouseY, boolean notClick) {
        return new EmiStackInteraction(EmiStack.of(ItemStack.EMPTY));
    }
}
