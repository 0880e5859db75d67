/*
 * Chooses which access result the open panel works with. maid checks the player's open menu for an
 * owned maid, and resolve sends that maid to MaidAccess or falls back to the player's own gate.
 */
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
public final class PanelAccess {
    private PanelAccess() {}

    public static AccessGate.Result resolve(ServerPlayer player) {
        var maid = maid(player);
        // A null maid, from an unsupported menu, a non-tamable target or someone else's maid,
        // gives the player's own result.
        return maid != null ? MaidAccess.resolve(maid) : AccessGate.resolve(player);
    }

    /** The player's own maid whose menu is open, or null. */
    public static TamableAnimal maid(ServerPlayer player) {
        var menu = player.containerMenu;
        // All three conditions must hold. The menu must be a supported maid menu, its target must
        // be a TamableAnimal, and the player must own it.
        return MaidMenus.supports(menu) && MaidMenus.target(menu) instanceof TamableAnimal maid && maid.isOwnedBy(player) ? maid : null;
    }
}
