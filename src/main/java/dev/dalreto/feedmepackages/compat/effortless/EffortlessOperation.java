/*
 * Wraps one Effortless building action on the server. It collects the placements made and the
 * payments charged, then settles by matching each placement to one paid unit of its material.
 * Operations nest per thread through CURRENT: construction pushes, and close settles and restores
 * the previous one. Unpaid placements revert to their snapshot if the world still shows them.
 * Leftover payments go back to the cache or inventory. Item returns deferred for a position run
 * only if that position was paid for. An inactive operation settles as a no-op.
 */
package dev.dalreto.feedmepackages.compat.effortless;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/** Per-action bridge from FMP's exact preflight to stock Effortless's native placement billing. */
public final class EffortlessOperation implements AutoCloseable {
  /**
   * Innermost open operation on this thread. Each operation keeps the one it replaced, to restore
   * on close.
   */
  private static final ThreadLocal<EffortlessOperation> CURRENT = new ThreadLocal<>();

  /** A payment made during the action, with the cache it came from or null for inventory. */
  private record Receipt(ItemStack stack, CacheHandle cache) {}

  private final EffortlessOperation previous;
  private final ServerPlayer player;
  private final boolean active;
  private final List<Placement> placements = new ArrayList<>();
  private final List<Receipt> receipts = new ArrayList<>();
  /**
   * Deferred item returns, keyed by the position current when they were deferred.
   */
  private final Map<BlockPos, List<Runnable>> returns = new HashMap<>();
  private BlockPos position;
  /**
   * Payments are recorded only while this is true.
   */
  private boolean billing;
  /**
   * Set once settle runs. From then on current() hides the operation and payments stop being
   * recorded.
   */
  private boolean finished;

  private record Placement(BlockSnapshot before, BlockState after, BlockEntity entity, Item material,
      boolean placed) {
  }

  /**
   * Pushes itself even when inactive, so close always restores the same stack depth. Activity
   * needs an unmodified block item or the randomizer, a non-creative player, the server thread,
   * enabled compatibility and active access.
   */
  private EffortlessOperation(ServerPlayer player) {
    this.player = player;
    previous = CURRENT.get();
    var hand = player.getMainHandItem();
    var block = hand.getItem() instanceof BlockItem && hand.getComponentsPatch().isEmpty();
    // The Effortless randomizer tool, matched by its class name.
    var randomizer = hand.getItem().getClass().getName()
        .equals("neoforge.nl.requios.effortlessbuilding.item.RandomizerToolItem");
    active = (block || randomizer) && !player.isCreative() && player.getServer().isSameThread() &&
        EffortlessMaterials.enabled() && AccessGate.resolve(player).active();
    CURRENT.set(this);
  }

  public static EffortlessOperation open(ServerPlayer player) {
    return new EffortlessOperation(player);
  }

  /**
   * Inactive or settled operations read as null, so hooks see no operation.
   */
  public static EffortlessOperation current() {
    var operation = CURRENT.get();
    return operation == null || !operation.active || operation.finished ? null : operation;
  }

  public boolean owns(ServerPlayer other) {
    return other == player;
  }

  /**
   * Stored immutable so later changes to a mutable BlockPos cannot move it.
   */
  public void position(BlockPos target) {
    position = target.immutable();
  }

  public void placement(BlockSnapshot before, BlockState after, BlockEntity entity, Item material,
      boolean placed) {
    placements.add(new Placement(before, after, entity, material, placed));
  }

  /**
   * Returns false for another player, or before any position is set, leaving the return with the
   * caller.
   */
  public boolean deferReturn(ServerPlayer other, Runnable give) {
    if (other != player || position == null) {
      return false;
    }

    returns.computeIfAbsent(position, pos -> new ArrayList<>()).add(give);
    return true;
  }

  /** Switches payment recording on or off and returns the previous setting. */
  public boolean billing(boolean value) {
    var old = billing;
    billing = value;
    return old;
  }

  /**
   * The removed stack is copied, so fund's shrinking never touches the caller's stack.
   */
  public static void paidInventory(Player payer, ItemStack removed) {
    var operation = current();
    if (operation != null && operation.billing && operation.player == payer && !removed.isEmpty()) {
      operation.receipts.add(new Receipt(removed.copy(), null));
    }
  }

  public static void paidCache(ServerPlayer payer, CacheHandle handle, ItemStack removed) {
    var operation = current();
    if (operation != null && operation.billing && operation.player == payer && !removed.isEmpty()) {
      operation.receipts.add(new Receipt(removed.copy(), handle));
    }
  }

  /**
   * Spends one unit from the first receipt of that item that still has any, taking receipts in
   * payment order. Stone receipts of 2 from inventory and 1 from cache fund three stone
   * placements.
   */
  private boolean fund(Item item) {
    for (var receipt : receipts) {
      if (!receipt.stack.is(item) || receipt.stack.isEmpty()) {
        continue;
      }
      receipt.stack.shrink(1);
      return true;
    }
    return false;
  }

  /** Restores unpaid placements, refunds unused payments and runs the deferred returns of paid ones. */
  public void settle(Map<BlockPos, ?> undo) {
    if (!active || finished) {
      return;
    }
    // Marked finished before any work, so a second call, such as close after an explicit settle,
    // does nothing.
    finished = true;
    var funded = new HashSet<BlockPos>();
    for (var placement : placements) {
      var pos = placement.before.getPos();
      // Placements draw funding in list order. Once receipts run dry, every later placement of
      // that material is reverted and its entry removed from undo.
      if (!placement.placed || !fund(placement.material)) {
        if (undo != null) {
          undo.remove(pos);
        }
        var level = player.serverLevel();
        if (!level.getBlockState(pos).equals(placement.after) ||
            level.getBlockEntity(pos) != placement.entity) {
          continue; // The world changed since the placement; leave it alone.
        }
        if (!placement.before.restore()) {
          FeedMePackages.LOGGER.error("FMP could not restore unpaid Effortless placement at {}", pos);
        }
      } else {
        funded.add(pos);
      }
    }
    // After funding, receipts hold only unspent units, so refunding all of them returns exactly
    // the overpayment.
    for (var receipt : receipts) {
      refund(receipt);
    }
    // Deferred returns run after the refunds, and only for funded positions. Those for reverted
    // positions are dropped.
    for (var pos : funded) {
      for (var action : returns.getOrDefault(pos, List.of())) {
        action.run();
      }
    }
  }

  /**
   * Cache receipts are refunded into an existing slot of the same active cache. This happens only
   * when no fluid operation or return escrow is pending. Whatever insert does not accept, and
   * every inventory receipt, goes to the player.
   */
  private void refund(Receipt entry) {
    var stack = entry.stack;
    if (stack.isEmpty()) {
      return;
    }
    if (entry.cache != null) {
      // Back into the cache only while it is still the player's active, idle cache.
      var current = AccessGate.resolve(player);
      if (current.active() && current.handle().equals(entry.cache)) {
        var ledger = CacheLedger.get(player.getServer());
        var record = ledger.find(entry.cache.cacheId());
        if (record != null && !FluidActions.operating(entry.cache.cacheId()) &&
            ledger.returnEscrow(entry.cache.cacheId()) == null) {
          var identity = ItemVariantKey.of(stack, player.registryAccess());
          var slot = record.state().find(identity);
          if (slot >= 0) {
            var edit = record.state().edit();
            var restored = edit.insert(slot, identity, stack.getCount());
            if (restored > 0) {
              // Replaced against the revision read before the edit.
              ledger.replace(entry.cache, record.state().revision(), record.withState(edit.finish()));
              stack.shrink(restored);
            }
          }
        }
      }
    }
    while (!stack.isEmpty()) {
      // Split by the max stack size, at least 1, so each handout is a valid stack and the loop
      // ends.
      ItemHandlerHelper.giveItemToPlayer(player, stack.split(Math.max(1, stack.getMaxStackSize())));
    }
  }

  @Override
  public void close() {
    // No undo map is given here. The finally block restores the previous operation even if settle
    // throws.
    try {
      settle(null);
    } finally {
      if (previous == null) {
        CURRENT.remove();
      } else {
        CURRENT.set(previous);
      }
    }
  }
}
