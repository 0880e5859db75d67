/*
 * Keeps a per-thread stack of nested transfer scopes. Each constructor pushes the new scope and
 * links it to the scope it replaced, and close pops it again, so scopes must be closed in reverse
 * order of creation, as try-with-resources does. Failed transfers and publication notices go to
 * the nearest enclosing scope marked as a native packet. When that scope closes after a
 * publication, each failed transfer it collected returns its published native debits.
 */
package dev.dalreto.feedmepackages.compat.fxntstorage;

import dev.dalreto.feedmepackages.network.TransferOrigin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

/** Thread-local stack of nested transfer scopes; failed transfers are deferred to the nearest native packet scope. */
public final class FxntTransferContext implements AutoCloseable {
    private static final ThreadLocal<FxntTransferContext> CURRENT = new ThreadLocal<>();

    private final FxntTransferContext previous;
    public final List<Ingredient> ingredients;
    public final FxntMaterials.Transfer transfer;
    private final boolean nativePacket;
    private final TransferOrigin.Viewer viewer;
    private boolean published;
    private final List<FxntMaterials.Transfer> failedTransfers = new ArrayList<>();

    public FxntTransferContext(List<Ingredient> ingredients, FxntMaterials.Transfer transfer) {
        this(ingredients, transfer, false);
    }

    public FxntTransferContext(List<Ingredient> ingredients, FxntMaterials.Transfer transfer,
            boolean nativePacket) {
        // Inherits the enclosing scope's viewer, or UNKNOWN when no scope is open. current() is
        // read here, before this scope registers itself.
        this(ingredients, transfer, nativePacket,
                current() == null ? TransferOrigin.Viewer.UNKNOWN : current().viewer);
    }

    public FxntTransferContext(List<Ingredient> ingredients, FxntMaterials.Transfer transfer,
            boolean nativePacket, TransferOrigin.Viewer viewer) {
        this.ingredients = List.copyOf(ingredients);
        this.transfer = transfer;
        // The outer scope must be captured before this scope replaces it, or the outward walks in
        // deferFailed and nativePublished could not reach it.
        previous = CURRENT.get();
        CURRENT.set(this);
        this.nativePacket = nativePacket;
        this.viewer = viewer;
    }

    public static FxntTransferContext current() { return CURRENT.get(); }

    public static boolean cacheAllowed() {
        var current = current();
        // Cache use follows the innermost scope's viewer and falls back to UNKNOWN with no scope
        // open.
        return (current == null ? TransferOrigin.Viewer.UNKNOWN : current.viewer).enabled();
    }

    public static void deferFailed(FxntMaterials.Transfer transfer) {
        // Walks outward from the innermost scope. If no native-packet scope is open, the transfer
        // is not recorded anywhere.
        for (var scope = current(); scope != null; scope = scope.previous) {
            if (scope.nativePacket) {
                scope.failedTransfers.add(transfer);
                return;
            }
        }
    }

    public static void nativePublished() {
        for (var scope = current(); scope != null; scope = scope.previous) {
            if (scope.nativePacket) { scope.published = true; return; }
        }
    }

    @Override
    public void close() {
        // Closing the outermost scope removes the thread-local entry instead of leaving this
        // closed scope current.
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
        // Failures are only returned when this native scope saw a publication; otherwise the
        // collected list is simply discarded.
        if (nativePacket && published) {
            for (var failed : failedTransfers) failed.returnPublishedNativeDebits();
        }
    }
}
