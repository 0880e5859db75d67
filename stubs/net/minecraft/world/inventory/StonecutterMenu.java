// Stand-in for Minecraft's StonecutterMenu (not served here): the input in slot 0, the result in slot 1 and
// the player's inventory after. The stand-in has no stonecutting recipes, so no result ever appears.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class StonecutterMenu extends AbstractContainerMenu {
    private static final int INPUT_SLOT = 0;
    private static final int RESULT_SLOT = 1;
    private static final int INVENTORY_START = 2;
    private static final int HOTBAR_START = 29;
    private static final int END = 38;

    public final SimpleContainer container = new SimpleContainer(1);
    private final SimpleContainer resultContainer = new SimpleContainer(1);

    public StonecutterMenu(int containerId, Inventory inventory) {
        super(containerId);
        addSlot(new Slot(container, 0, 20, 33));
        addSlot(new Slot(resultContainer, 0, 143, 33) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addPlayerInventory(inventory, 8, 84);
    }

    /**
     * Always true in this stub, whereas Minecraft closes the menu once the player is too far from
     * the stonecutter block.
     */
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == RESULT_SLOT) return quickMove(player, index, true, stack -> moveItemStackTo(stack, INVENTORY_START, END, true));
        if (index == INPUT_SLOT) return quickMove(player, index, false, stack -> moveItemStackTo(stack, INVENTORY_START, END, false));
        // Minecraft first moves a stack that has a stonecutting recipe into the input slot; this
        // stub goes straight to the other inventory section.
        if (index < HOTBAR_START) return quickMove(player, index, false, stack -> moveItemStackTo(stack, HOTBAR_START, END, false));
        return quickMove(player, index, false, stack -> moveItemStackTo(stack, INVENTORY_START, HOTBAR_START, false));
    }
}
