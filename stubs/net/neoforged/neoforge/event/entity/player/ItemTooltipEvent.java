// Stand-in for NeoForge's ItemTooltipEvent (not served here): the tooltip lines of a stack, which listeners may
// add to; the player is null when no world is loaded.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Carries no tooltip flags or tooltip context, unlike NeoForge's event.
 */
public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> toolTip) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() { return itemStack; }

    /** The lines themselves, so listeners change what is shown. */
    public List<Component> getToolTip() { return toolTip; }
}
