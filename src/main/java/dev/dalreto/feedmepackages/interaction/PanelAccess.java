package dev.dalreto.feedmepackages.interaction;

import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidMenus;
import dev.dalreto.feedmepackages.service.AccessGate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.TamableAnimal;

/**
 * The cache the open panel shows: the maid's when the player has their own maid's menu open,
 * otherwise the player's own.
 */
final class PanelAccess {
    private PanelAccess() {}

    static AccessGate.Result resolve(ServerPlayer player) {
        var menu = player.containerMenu;
        if (MaidMenus.supports(menu) && MaidMenus.target(menu) instanceof TamableAnimal maid && maid.isOwnedBy(player)) {
            return MaidAccess.resolve(maid);
        }
        return AccessGate.resolve(player);
    }
}
