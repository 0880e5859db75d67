// Test fake of Factory Abstractions' resource stack, here always an item stack.
package ru.zznty.create_factory_abstractions.api.generic.stack;

import net.minecraft.world.item.ItemStack;

public record GenericStack(ItemStack stack) {
    /**
     * wrap copies the stack, so later changes to the caller's stack leave the wrapped one
     * unchanged.
     */
    public static GenericStack wrap(ItemStack stack) { return new GenericStack(stack.copy()); }
}
