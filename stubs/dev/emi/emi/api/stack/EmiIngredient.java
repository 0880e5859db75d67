// Stand-in for the EMI API (not served here): an ingredient, made of one or more alternative stacks.
package dev.emi.emi.api.stack;

import java.util.List;

public interface EmiIngredient {
    List<EmiStack> getEmiStacks();

    /** Empty when no alternative holds anything. */
    default boolean isEmpty() {
        return getEmiStacks().stream().allMatch(EmiStack::isEmpty);
    }
}
