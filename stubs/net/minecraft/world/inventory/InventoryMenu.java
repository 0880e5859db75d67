// Stand-in for Minecraft's InventoryMenu (not served here): the player's own inventory screen, laid out as in
// Minecraft: the crafting result in slot 0, the 2x2 grid in 1-4, armour in 5-8, the main inventory in 9-35,
// the hotbar in 36-44 and the off hand in 45.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final int RESULT_SLOT = 0;
    private static final int GRID_START = 1;
    private static final int ARMOR_START = 5;
    private static final int INVENTORY_START = 9;
    private static final int HOTBAR_START = 36;
    private static final int OFFHAND = 45;

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory) { this(inventory, true, inventory.player); }

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.active = active;
        this.owner = owner;
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++)
            for (int column = 0; column < 2; column++)
                addSlot(new Slot(craftSlots, column + row * 2, 98 + column * 18, 18 + row * 18));
        // Head first, so inventory slots 39 down to 36.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        addPlayerInventory(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public void slotsChanged(Container container) {
        if (container == craftSlots && owner != null) CraftingMenu.updateResult(owner, craftSlots, resultSlots);
        super.slotsChanged(container);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Unlike Minecraft, shift-clicking never routes armour to the armour slots or a shield to
        // the off hand, and the armour slots here are plain slots that take any item in any
        // number.
        if (index == RESULT_SLOT) return quickMove(player, index, true, stack -> moveItemStackTo(stack, INVENTORY_START, OFFHAND, true));
        if (index < INVENTORY_START || index == OFFHAND) return quickMove(player, index, false, stack -> moveItemStackTo(stack, INVENTORY_START, OFFHAND, false));
        if (index < HOTBAR_START) return quickMove(player, index, false, stack -> moveItemStackTo(stack, HOTBAR_START, OFFHAND, false));
        return quickMove(player, index, false, stack -> moveItemStackTo(stack, INVENTORY_START, HOTBAR_START, false));
    }

    public CraftingContainer getCraftSlots() { return craftSlots; }
}
