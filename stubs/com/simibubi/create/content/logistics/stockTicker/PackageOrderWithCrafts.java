// Stand-in for Create's PackageOrderWithCrafts (not served here): the stacks of one order; crafting is left out.
package com.simibubi.create.content.logistics.stockTicker;

import com.simibubi.create.content.logistics.BigItemStack;
import java.util.List;

public record PackageOrderWithCrafts(List<BigItemStack> stacks) {
    public PackageOrderWithCrafts {
        // A copy, so the caller's list cannot change an order that is already planned.
        stacks = List.copyOf(stacks);
    }

    /** An order of plain stacks, without crafting recipes. */
    public static PackageOrderWithCrafts simple(List<BigItemStack> stacks) { return new PackageOrderWithCrafts(stacks); }

    public boolean isEmpty() { return stacks.stream().allMatch(big -> big.stack.isEmpty() || big.count <= 0); }
}
