/*
 * Once every 20 ticks, a server player's legacy personal cache is moved onto an ordinary pendant
 * that carries the cache identity and a retirement receipt. tick supplies a Persistence that saves
 * world data and then re-reads the files from disk. transfer wraps perform and marks the ledger
 * interrupted if anything throws. perform picks a destination slot and writes a ledger checkpoint
 * before it writes the item. It then saves the player, checks that the item reached disk exactly
 * once, and only after that completes the retirement in the ledger. FAILED and WAITING track
 * players in weak-keyed sets shared across all calls.
 */
package dev.dalreto.feedmepackages.storage;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.common.util.FakePlayer;

import top.theillusivec4.curios.api.CuriosApi;

/** Moves a player's legacy personal cache onto an ordinary pendant, checking each step reached disk. */
public final class LegacyRetirement {
    private LegacyRetirement() {}

    /**
     * Players whose transfer threw. tick skips them for as long as the same ServerPlayer object is
     * held, and weak keys let the entry disappear with that object.
     */
    private static final Set<ServerPlayer> FAILED =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Players who have already been sent the waiting message, so it appears once per stretch of
     * waiting rather than every 20 ticks.
     */
    private static final Set<ServerPlayer> WAITING =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * NONE means nothing was done, either because a precondition failed or because there was
     * nothing to retire. RECOVERED means a pendant already holding the pending receipt was found
     * and finished.
     */
    public enum Outcome {
        NONE,
        WAITING_FOR_SPACE,
        TRANSFERRED,
        RECOVERED
    }

    /**
     * Checkpoint hooks that perform calls in order: ledger before the item write, player after it,
     * then ledger again. An implementation signals a failed checkpoint by throwing a
     * RuntimeException.
     */
    public interface Persistence {
        void ledger(CacheLedger ledger);

        void player(ServerPlayer owner, ItemStack replacement);
    }

    /** Attempts a transfer every 20 ticks; after a failure the player is no longer attempted. */
    public static void tick(ServerPlayer player) {
        // For example, tickCount 40 proceeds and 41 returns. Fake players are never attempted.
        if (player.tickCount % 20 != 0 || FAILED.contains(player) || player instanceof FakePlayer) {
            return;
        }
        try {
            var result = transfer(player, durable(player));
            if (result == Outcome.WAITING_FOR_SPACE) {
                // add returns true only when the player was not already waiting, so the message is
                // sent once.
                if (WAITING.add(player)) {
                    player.displayClientMessage(Component.translatable(
                            "message.create_feed_me_packages.retirement.waiting"), false);
                }
            } else {
                // Any other outcome ends the wait, so a later wait is announced again.
                WAITING.remove(player);
                if (result == Outcome.TRANSFERRED || result == Outcome.RECOVERED) {
                    player.displayClientMessage(Component.translatable(
                            "message.create_feed_me_packages.retirement.done"), false);
                }
            }
        } catch (RuntimeException failed) {
            // The ledger was already marked interrupted inside transfer. From here on, tick
            // ignores this player.
            FAILED.add(player);
            player.displayClientMessage(Component.translatable(
                    "message.create_feed_me_packages.retirement.failed"), false);
            FeedMePackages.LOGGER.error(
                    "FMP legacy delivery paused for {}; saved data retained", player.getUUID(), failed);
        }
    }

    /** On failure, marks the player's retirement as interrupted in the ledger and rethrows. */
    public static Outcome transfer(ServerPlayer player, Persistence persistence) {
        try {
            return perform(player, persistence);
        } catch (RuntimeException failure) {
            // The interruption is recorded before rethrowing, so the caller still sees the
            // original failure.
            CacheLedger.get(player.getServer()).interruptRetirement(player.getUUID());
            throw failure;
        }
    }

    private static Outcome perform(ServerPlayer player, Persistence persistence) {
        // The transfer only runs on the server thread, for a living non-spectator with no
        // container open and nothing on the cursor. Otherwise it returns NONE and is retried on a
        // later tick.
        if (!player.getServer().isSameThread()
                || !player.isAlive()
                || player.isSpectator()
                || player.containerMenu != player.inventoryMenu
                || !player.containerMenu.getCarried().isEmpty()) {
            return Outcome.NONE;
        }
        var ledger = CacheLedger.get(player.getServer());
        if (ledger.problem().isPresent() || ledger.ownerIsolated(player.getUUID())) {
            return Outcome.NONE;
        }

        // Inventory cells come first in index order, followed by Curios cells.
        var stacks = slots(player);
        // A started but unfinished retirement is continued even without a personal cache.
        var transfer = ledger.retirement(player.getUUID());
        boolean pending = transfer != null && !transfer.completed();
        if (ledger.personal(player.getUUID()) == null && !pending) {
            // With nothing to retire, any leftover personal pendants are still turned into
            // ordinary ones.
            clearOldKeys(stacks);
            return Outcome.NONE;
        }

        Slot destination = null;
        ItemStack replacement = null;
        boolean recovered = false;
        if (pending) {
            // Recovery searches for a pendant whose receipt matches the pending one. A second
            // match, a count other than 1, or a mismatched identity throws, which interrupts the
            // retirement.
            for (var slot : stacks) {
                var stack = slot.get().get();
                if (stack.is(FmpRegistries.PENDANT.get())
                        && transfer.receipt().equals(stack.get(FmpRegistries.RETIREMENT_RECEIPT.get()))) {
                    if (destination != null || stack.getCount() != 1
                            || !transfer.cache().equals(stack.get(FmpRegistries.IDENTITY.get()))) {
                        throw new IllegalStateException("Conflicting legacy delivery receipts");
                    }
                    destination = slot;
                    replacement = stack;
                    recovered = true;
                }
            }
        }
        if (destination == null) {
            for (var slot : stacks) {
                var stack = slot.get().get();
                // Prefer the player's own or an unowned personal pendant; otherwise the first empty main slot.
                var owner = stack.get(FmpRegistries.OWNER.get());
                // A personal pendant qualifies only as a single item whose owner is absent or is
                // this player.
                if (stack.is(FmpRegistries.PERSONAL_PENDANT.get())
                        && stack.getCount() == 1
                        && (owner == null || owner.equals(player.getUUID()))) {
                    destination = slot;
                    break;
                }
            }
            if (destination == null) {
                // Indices 0–35 are the hotbar and main inventory. stacks.get(i) matches getItem(i)
                // because slots lists inventory cells first in index order.
                for (int i = 0; i < 36; i++) {
                    if (player.getInventory().getItem(i).isEmpty()) {
                        destination = stacks.get(i);
                        break;
                    }
                }
            }
            if (destination == null) {
                return Outcome.WAITING_FOR_SPACE;
            }
            // Persist the cache and receipt before the world-visible item write.
            transfer = pending ? ledger.renewPendingReceipt(player.getUUID())
                    : ledger.beginRetirement(player.getUUID());
            persistence.ledger(ledger);
            // The destination is either an empty slot or a qualifying personal pendant. Either way
            // it becomes a plain pendant, which is then stamped with the cache identity and
            // receipt.
            replacement = ordinary(destination.get().get());
            replacement.set(FmpRegistries.IDENTITY.get(), transfer.cache());
            replacement.set(FmpRegistries.RETIREMENT_RECEIPT.get(), transfer.receipt());
            destination.set().accept(replacement);
        }

        // Save the player and confirm the replacement item reached disk.
        persistence.player(player, replacement);
        // This is a reference comparison: the slot must still hold this exact stack object after
        // the save.
        if (destination.get().get() != replacement) {
            throw new IllegalStateException("Delivery slot changed during save");
        }
        // Mark the retirement complete and persist that before resuming.
        ledger.completeRetirement(player.getUUID(), transfer.receipt());
        persistence.ledger(ledger);
        ledger.resumeRetirement(player.getUUID());
        clearOldKeys(stacks);
        player.inventoryMenu.broadcastChanges();
        return recovered ? Outcome.RECOVERED : Outcome.TRANSFERRED;
    }

    /**
     * An empty stack yields a fresh pendant. Otherwise transmuteCopy keeps the other components at
     * count 1, and the five cache-related components are then stripped.
     */
    private static ItemStack ordinary(ItemStack old) {
        var result = old.isEmpty()
                ? FmpRegistries.PENDANT.toStack()
                : old.transmuteCopy(FmpRegistries.PENDANT.get(), 1);
        result.remove(FmpRegistries.IDENTITY.get());
        result.remove(FmpRegistries.OWNER.get());
        result.remove(FmpRegistries.OWNER_NAME.get());
        result.remove(FmpRegistries.PREVIEW.get());
        result.remove(FmpRegistries.RETIREMENT_RECEIPT.get());
        return result;
    }

    private static void clearOldKeys(List<Slot> stacks) {
        for (var slot : stacks) {
            var old = slot.get().get();
            // Only single personal pendants are converted; stacks with a count other than 1 are
            // left as they are.
            if (old.is(FmpRegistries.PERSONAL_PENDANT.get()) && old.getCount() == 1) {
                slot.set().accept(ordinary(old));
            }
        }
    }

    /**
     * A getter and setter pair over one inventory or Curios cell, so every cell is read and
     * written the same way.
     */
    private record Slot(Supplier<ItemStack> get, Consumer<ItemStack> set) {}

    private static List<Slot> slots(ServerPlayer player) {
        var result = new ArrayList<Slot>();
        var inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            int slot = i;
            result.add(new Slot(() -> inventory.getItem(slot), stack -> inventory.setItem(slot, stack)));
        }
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getCurios().values().forEach(handler -> {
            // Curios identify cells by slot index, not ItemStack value.
            for (var stacks : List.of(handler.getStacks(), handler.getCosmeticStacks())) {
                for (int i = 0; i < stacks.getSlots(); i++) {
                    int slot = i;
                    result.add(new Slot(
                            () -> stacks.getStackInSlot(slot),
                            stack -> stacks.setStackInSlot(slot, stack)));
                }
            }
        }));
        return result;
    }

    /**
     * Each checkpoint flushes to disk and then re-reads the written file, throwing
     * IllegalStateException on any mismatch.
     */
    private static Persistence durable(ServerPlayer player) {
        var server = player.getServer();
        var world = server.getWorldPath(LevelResource.ROOT);
        return new Persistence() {
            public void ledger(CacheLedger ledger) {
                // expected is the ledger as serialized now. The file's "data" compound must equal
                // it exactly.
                var expected = ledger.save(new CompoundTag(), player.registryAccess());
                // Flush saved data, then check the ledger file on disk matches.
                server.overworld().getDataStorage().save();
                IOUtilities.waitUntilIOWorkerComplete();
                if (!read(world.resolve("data").resolve(CacheLedger.NAME + ".dat"))
                        .getCompound("data").equals(expected)) {
                    throw new IllegalStateException("Legacy ledger checkpoint did not reach disk");
                }
            }

            public void player(ServerPlayer owner, ItemStack replacement) {
                // A forced, flushed full save. The wait then lets queued file writes finish before
                // reading back.
                server.saveEverything(true, true, true);
                IOUtilities.waitUntilIOWorkerComplete();
                CompoundTag saved;
                // The single-player host is stored in level.dat under Data.Player, while every
                // other player has playerdata/<uuid>.dat.
                if (server.isSingleplayerOwner(owner.getGameProfile())) {
                    saved = read(world.resolve("level.dat"))
                            .getCompound("Data").getCompound("Player");
                } else {
                    saved = read(world.resolve("playerdata").resolve(owner.getStringUUID() + ".dat"));
                }
                // A count of 0 means the item never reached disk, and 2 or more means it was
                // duplicated. Either case throws.
                if (count(saved, (CompoundTag) replacement.save(owner.registryAccess())) != 1) {
                    throw new IllegalStateException("Legacy item checkpoint did not reach disk exactly once");
                }
            }
        };
    }

    private static CompoundTag read(Path path) {
        try {
            // 64 << 20 is 67,108,864 bytes, the NBT read limit for these checks.
            return NbtIo.readCompressed(path, NbtAccounter.create(64 << 20));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot verify legacy checkpoint", e);
        }
    }

    /** Counts compounds holding every entry of {@code expected}, searching nested compounds and lists. */
    private static int count(Tag tag, CompoundTag expected) {
        // A compound matches when every expected key has an equal value, so extra keys such as a
        // slot byte are allowed. A match counts as 1 and its children are not searched.
        if (tag instanceof CompoundTag compound) {
            if (expected.getAllKeys().stream().allMatch(key ->
                    Objects.equals(expected.get(key), compound.get(key)))) {
                return 1;
            }
            int result = 0;
            for (var key : compound.getAllKeys()) {
                // addExact throws ArithmeticException rather than wrapping around on overflow.
                result = Math.addExact(result, count(compound.get(key), expected));
            }
            return result;
        }
        if (tag instanceof ListTag list) {
            int result = 0;
            for (var child : list) {
                result = Math.addExact(result, count(child, expected));
            }
            return result;
        }
        return 0;
    }
}
