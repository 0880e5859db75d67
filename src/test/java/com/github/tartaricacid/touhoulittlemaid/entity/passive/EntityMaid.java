// Test fake of Touhou Little Maid's maid: a tamable mob with a backpack, whose Curios slots are a maid's.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import top.theillusivec4.curios.api.CuriosApi;

@CuriosApi.CuriosEntity("touhou_little_maid:maid")
public class EntityMaid extends TamableAnimal {
    /**
     * Two hand slots, public so that callers read and fill them directly.
     */
    public final ItemStackHandler hands = new ItemStackHandler(2);
    public final ItemStackHandler backpack = new ItemStackHandler(6);

    public EntityMaid(Level level) { super(level); }

    /**
     * Wraps the backpack alone, leaving the hands out. Each call makes a new wrapper over the same
     * handlers.
     */
    public CombinedInvWrapper getAvailableBackpackInv() { return new CombinedInvWrapper(backpack); }

    /** Her hands and backpack, the hands first when asked. */
    public CombinedInvWrapper getAvailableInv(boolean handsFirst) {
        // With the hands first, combined slots 0 and 1 are the hands and 2 to 7 the backpack.
        // Otherwise the backpack takes 0 to 5 and the hands take 6 and 7.
        return handsFirst ? new CombinedInvWrapper(hands, backpack) : new CombinedInvWrapper(backpack, hands);
    }
}
