// Test fake of Sophisticated Backpacks' backpack screen menu.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import net.minecraft.world.entity.player.Player;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;

public class BackpackContainer extends StorageContainerMenuBase {
    /**
     * Adds nothing to the storage menu: the menu id and player go straight to
     * StorageContainerMenuBase, which builds the crafting grid.
     */
    public BackpackContainer(int containerId, Player player) { super(containerId, player); }
}
