// Stand-in for the EMI API (not served here): the stacks EMI counts as available for crafting.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmiPlayerInventory {
    /** Each distinct stack maps to one stack holding the total amount of all its copies. */
    public final Map<EmiStack, EmiStack> inventory = new HashMap<>();

    public EmiPlayerInventory(List<EmiStack> stacks) {
        for (EmiStack stack : stacks) {
            if (stack.isEmpty()) continue;
            // Copies, so the totals never change the caller's stacks.
            EmiStack total = inventory.get(stack);
            if (total == null) inventory.put(stack.copy(), stack.copy());
            else total.setAmount(total.getAmount() + stack.getAmount());
        }
    }
}
