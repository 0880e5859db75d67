/*
 * Gives the tests short steps over a running host: joining a player with a pendant worn through
 * the Curios API, reading the player's cache record from the cache ledger, writing cell contents
 * and settings into it, placing a stocked packager, and talking to the server as the client does
 * with panel packets. Every cache write follows one pattern: resolve the player's access, find the
 * current record, edit its state, then replace it in the ledger with the revision that was read.
 * The packet helpers read the server's answers from the packets sent to the player, newest first,
 * so each sees the answer to the latest request.
 */
package dev.dalreto.feedmepackages;

import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.interaction.CacheActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.network.PanelPackets;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import host.ModHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import top.theillusivec4.curios.api.CuriosApi;

/** A world on the host with players who wear pendants, as the tests need them. */
final class Worlds {
    private Worlds() {}

    /**
     * Turns the host's checked IOException into an unchecked one, so callers can open the host in
     * try-with-resources without declaring it.
     */
    static ModHost start(Path run) {
        try {
            return ModHost.start(run);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** A player joins wearing a fresh pendant in the necklace slot, and the cache is bound on the first look. */
    static ServerPlayer wearer(ModHost host, String name) {
        var player = host.join(name);
        wear(player, FmpRegistries.PENDANT.toStack());
        AccessGate.resolve(player);
        return player;
    }

    static void wear(ServerPlayer player, ItemStack pendant) {
        // Writes straight into necklace slot 0; orElseThrow fails the test if the player has no
        // Curios inventory.
        CuriosApi.getCuriosInventory(player).orElseThrow().setEquippedCurio("necklace", 0, pendant);
    }

    static ItemStack pendant(ServerPlayer player) {
        // Reads necklace slot 0, the slot wear fills.
        return CuriosApi.getCuriosInventory(player).orElseThrow().getCurios().get("necklace").getStacks().getStackInSlot(0);
    }

    static CacheLedger ledger(ModHost host) {
        return CacheLedger.get(host.server());
    }

    static CacheRecord cache(ServerPlayer player) {
        // Looks the record up by the cache id on the player's current access handle, so it shows
        // the state after the last replace.
        return CacheLedger.get(player.getServer()).find(AccessGate.resolve(player).handle().cacheId());
    }

    /** Filters a cell with the item and stores the amount in it. */
    static void store(ServerPlayer player, int slot, Item item, int amount) {
        var access = AccessGate.resolve(player);
        var ledger = CacheLedger.get(player.getServer());
        var before = ledger.find(access.handle().cacheId());
        var variant = ItemVariantKey.of(new ItemStack(item), player.registryAccess());
        var edit = before.state().edit();
        // The filter is set only when the cell's filter differs, so a cell already filtered to
        // this item is only topped up.
        if (!variant.equals(before.state().cells().get(slot).filter())) edit.filter(slot, variant);
        edit.insert(slot, variant, amount);
        // The replace carries the handle and the revision read before the edit, tying it to the
        // state the edit started from.
        ledger.replace(access.handle(), before.state().revision(), before.withState(edit.finish()));
    }

    /** Tunes the worn pendant to a network and sets a cell's thresholds and batch. */
    static void supply(ServerPlayer player, java.util.UUID network, int slot, CellSettings settings) {
        // Tunes by setting the NETWORK component on the worn stack; the cell settings below are
        // saved separately in the ledger.
        pendant(player).set(FmpRegistries.NETWORK.get(), network);
        var access = AccessGate.resolve(player);
        var ledger = CacheLedger.get(player.getServer());
        var before = ledger.find(access.handle().cacheId());
        var edit = before.state().edit();
        edit.settings(slot, settings);
        ledger.replace(access.handle(), before.state().revision(), before.withState(edit.finish()));
    }

    /** A packager on the network holding the stock. */
    static PackagerBlockEntity packager(ModHost host, java.util.UUID network, ItemStack stock) {
        var packager = new PackagerBlockEntity(new net.minecraft.core.BlockPos(0, 64, 0), network);
        // The block entity is placed in the overworld at 0, 64, 0 before its inventory is filled.
        host.server().overworld().setBlockEntity(packager);
        // Inserts slot by slot, carrying forward whatever each slot refused, until the whole stock
        // is placed.
        for (int slot = 0; !stock.isEmpty(); slot++) {
            stock = packager.inventory().insertItem(slot, stock, false);
        }
        return packager;
    }

    /** The client connects as the player and opens the panel; the server's first snapshot comes back. */
    static PanelPackets.Snapshot openPanel(ServerPlayer player, java.util.UUID window) {
        // Connects only when no player or another player is connected, so repeated calls reuse the
        // connection.
        if (host.ClientSide.connected() != player) host.ClientSide.connect(player);
        PacketDistributor.sendToServer(new PanelPackets.Open(window, 0, 6));
        // Reads the snapshot straight after sending, so it needs the server to have answered by
        // the time sendToServer returns.
        return snapshot(player);
    }

    static PanelPackets.Snapshot snapshot(ServerPlayer player) {
        return last(player, PanelPackets.Snapshot.class);
    }

    /** Sends a panel action as the client does, with the server's cursor as carried, and returns the answer. */
    static CacheActions.Result act(ServerPlayer player, UUID window, int sequence, CacheActions.Action action, int slot,
                                   String template, int first, int second) {
        // The session comes from the last snapshot sent to the player, so a snapshot, for example
        // from openPanel, must exist before act is called, or last throws.
        var session = snapshot(player).session();
        // The stack on the player's cursor goes with the packet as the carried item, and the
        // trailing flag is always false here.
        PacketDistributor.sendToServer(new PanelPackets.Act(window, sequence,
                new CacheActions.Intent(action, slot, template, first, second, session), player.containerMenu.getCarried(), false));
        return last(player, PanelPackets.ActionResult.class).result();
    }

    static <T> T last(ServerPlayer player, Class<T> type) {
        var sent = NetworkRegistry.sentTo(player);
        // Walks the sent packets from the newest back, so an older packet of the same type is
        // passed over.
        for (int i = sent.size() - 1; i >= 0; i--) if (type.isInstance(sent.get(i))) return type.cast(sent.get(i));
        // An AssertionError fails the test just as a JUnit assertion does when no packet of that
        // type was sent.
        throw new AssertionError("Nothing of " + type.getSimpleName() + " was sent");
    }

    static int amount(ServerPlayer player, int slot) {
        // Reads one cell's stored amount from the ledger, so it sees every replace made so far.
        return cache(player).state().cells().get(slot).amount();
    }
}
