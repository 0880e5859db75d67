/*
 * Lets a player's package cache count as placement material for Effortless. count adds cache
 * amounts to an inventory figure, and consume covers a shortfall from the cache. On the server the
 * amounts come from a MaterialTransaction on the server thread. On the client they come from the
 * supplier given to clientSources, which starts empty. Cache payments are reported to the current
 * EffortlessOperation, so unused ones can be refunded.
 */
package dev.dalreto.feedmepackages.compat.effortless;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Effortless expansion of its ordinary placement material source. */
public final class EffortlessMaterials {
  /**
   * Returns an empty list until a client supplier is registered.
   */
  private static Supplier<List<ItemStack>> clientSources = List::of;

  private EffortlessMaterials() {
  }

  /** Supplies the client-known current package cache for ordinary UI calculations. */
  public static void clientSources(Supplier<List<ItemStack>> available) {
    clientSources = Objects.requireNonNull(available);
  }

  public static boolean enabled() {
    return OptionalMixins.effortlessCompatible() && FmpConfig.effortlessEnabled();
  }

  /** Reports the player cache to Effortless on either side without copying its inventory. */
  public static int count(Player player, Item item, int inventory) {
    // The client branch checks only mod compatibility, not the config switch. The server branch
    // checks both.
    if (!OptionalMixins.effortlessCompatible() || player.isSpectator()) {
      return inventory;
    }

    var target = new ItemStack(item);
    // Items that make an empty stack, such as air, never draw on the cache.
    if (target.isEmpty()) {
      return inventory;
    }
    long cache = 0;
    if (player instanceof ServerPlayer server) {
      if (!enabled() || !server.getServer().isSameThread()) {
        return inventory;
      }

      // Counts 0 when no transaction can be opened for the player.
      cache = MaterialTransaction.open(server).map(tx -> tx.cacheAvailable(target)).orElse(0);
    } else if (player.level().isClientSide) {
      for (var stack : clientSources.get()) {
        if (ItemStack.isSameItemSameComponents(stack, target)) {
          cache += stack.getCount();
        }
      }
    }
    // Negative inventory counts as 0 and the sum is capped. For example, 2,000,000,000 plus a
    // cache of 500,000,000 returns 2,147,483,647.
    return (int) Math.min(Integer.MAX_VALUE, Math.max(0, inventory) + cache);
  }

  /** Finishes an extraction from the cache only after native inventory is exhausted. */
  public static int consume(Player player, Item item, int requested, int inventory) {
    // Returns inventory unchanged when it already covers the request or any precondition fails.
    if (requested <= 0 || inventory < 0 || inventory >= requested || !enabled() ||
        !(player instanceof ServerPlayer server) || !server.getServer().isSameThread()) {
      return inventory;
    }

    var target = new ItemStack(item);
    var tx = MaterialTransaction.open(server).orElse(null);
    if (tx == null || target.isEmpty()) {
      return inventory;
    }
    // Takes only the shortfall. Requested 10, inventory 4 and cache 3 gives take 3, returning 7.
    var take = Math.min(requested - inventory, tx.cacheAvailable(target));
    // The payment is reported only after the commit succeeds.
    if (take > 0 && tx.takeCache(target, take) && tx.commit()) {
      EffortlessOperation.paidCache(server, tx.handle(), target.copyWithCount(take));
      return inventory + take;
    }
    return inventory;
  }
}
