/*
 * Holds the hooks other interaction code calls around cursor-held cache stock. beforeClick hands
 * out a closable Scope meant for try-with-resources around menu edits, and reserved reports a
 * per-cell amount. As shown, the scope does nothing on close and every cell reports zero.
 */
package dev.dalreto.feedmepackages.interaction;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Cache stock held on a player's cursor. A panel take moves the items onto the cursor and out of
 * the cache in one step, so the cursor never holds stock that is still in a cell.
 */
public final class CursorReservations {
    private CursorReservations() {}

    /** Closing never throws a checked exception and may be repeated. */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * One shared scope whose close has no effect, so closing it once or many times changes
     * nothing.
     */
    private static final Scope NONE = () -> {};

    /** Opened around foreign menu edits, before the crafting scope. */
    public static Scope beforeClick(ServerPlayer player, AbstractContainerMenu menu) {
        return NONE;
    }

    public static int reserved(UUID cache, int slot) {
        return 0;
    }
}
