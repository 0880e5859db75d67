/*
 * Runs a recipe transfer into a 3x3 crafting grid against detached copies of the menu slots and of
 * the matching cache cells, and writes the results back only after checks pass. `prepare`
 * validates the player's menu, upgrade, cache handle and current operations, then builds a
 * `Transfer` that snapshots everything and asks `CraftingPlanner` for a grid. `execute` publishes
 * `CURRENT` while the native transfer runs, so code reading `current()` can send slot access to
 * the drafts. Afterwards it publishes the cache edit first and then writes the changed physical
 * slots. If that write throws, it tries to roll both back. `refill` is a separate single-item path
 * that draws one item from the cache through a crafting transaction.
 */
package dev.dalreto.feedmepackages.compat.sophisticated;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.consumption.CraftingPlanner;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class SophisticatedMaterials {
  private SophisticatedMaterials() {}

  /**
   * Clamps `available` to the range 0 to `limit`. For example, 700 with limit 576 gives 576, and
   * -5 gives 0, so the cast to int cannot overflow.
   */
  private static int batch(long available, int limit) {
    return (int) Math.max(0, Math.min(available, limit));
  }

  /**
   * Non-null only while `execute` runs the native transfer on this thread. A non-null value also
   * blocks nested `refill`, `prepare` and `execute` calls.
   */
  private static final ThreadLocal<Transfer> CURRENT = new ThreadLocal<>();

  public static Transfer current() {
    return CURRENT.get();
  }

  /**
   * Only acts for a server player with a non-empty input, outside any running transfer, and only
   * when the resolved context belongs to this exact wrapper (identity, not equality) and allows
   * refill.
   */
  public static boolean refill(Object wrapper, Player player, ItemStack input) {
    if (!(player instanceof ServerPlayer server) || input.isEmpty() || CURRENT.get() != null) {
      return false;
    }
    var context = SophisticatedAccess.resolve(player);
    if (context == null || context.wrapper() != wrapper || !context.refill()) return false;
    // The `&&` chain stops early: if the cache lacks one matching item or the context is no longer
    // current, `commit` is never called.
    var tx = MaterialTransaction.openCrafting(server).orElse(null);
    return tx != null
        && tx.takeCache(input, 1)
        && context.current()
        && tx.commit();
  }

  /**
   * Returns null unless crafting is enabled, the menu id and upgrade match the open context, and
   * the active access handle points at `cache`. No reservation or fluid operation may be running
   * on that cache, and the cursor must be empty.
   */
  public static Transfer prepare(
      ServerPlayer player,
      int menu,
      int upgrade,
      UUID cache,
      RecipeHolder<CraftingRecipe> recipe,
      boolean maximum) {
    if (CURRENT.get() != null || recipe == null) return null;
    var context = SophisticatedAccess.resolve(player);
    var access = AccessGate.resolve(player);
    if (!CraftingService.enabled(player)
        || context == null
        || context.menu().containerId != menu
        || context.upgrade() != upgrade
        || !access.active()
        || !access.handle().cacheId().equals(cache)
        || CraftingReservations.operating(cache)
        || FluidActions.operating(cache)
        || !context.menu().getCarried().isEmpty()) return null;
    var transfer = new Transfer(context, access.handle(), recipe, maximum);
    // A transfer is returned only when the planner found a grid with no error. Callers treat null
    // as a stale request.
    return transfer.choice.error() == CraftingPlanner.Error.NONE ? transfer : null;
  }

  private static final class Draft extends Slot {
    final Slot original;
    final int cell;
    final ItemStack before;
    ItemStack value;

    Draft(Slot original, int cell, ItemStack stack) {
      // The private one-slot container is never read, because every item accessor below is
      // overridden to use `value`.
      super(new SimpleContainer(1), 0, -100, -100);
      this.original = original;
      this.cell = cell;
      this.before = stack.copy();
      this.value = stack.copy();
      // Copying the real slot's index lets menu code that addresses slots by index see the same
      // position. Cache drafts use -1.
      this.index = original == null ? -1 : original.index;
    }

    @Override
    public ItemStack getItem() {
      return value;
    }

    @Override
    public void set(ItemStack stack) {
      value = stack.copy();
    }

    @Override
    public ItemStack remove(int count) {
      // A negative count is treated as 0, so the draft never grows through `remove`.
      return value.split(Math.max(0, count));
    }

    @Override
    public void setChanged() {}

    @Override
    public boolean mayPickup(Player player) {
      return original == null || original.mayPickup(player);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
      // Cache drafts accept nothing, so a transfer can only take from a cache cell, never put
      // items into it.
      return original != null && original.mayPlace(stack);
    }

    @Override
    public int getMaxStackSize() {
      return original == null ? 64 : original.getMaxStackSize();
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
      return original == null ? stack.getMaxStackSize() : original.getMaxStackSize(stack);
    }

    boolean changed() {
      return !ItemStack.matches(before, value);
    }
  }

  public static final class Transfer {
    public enum Result {
      NOT_RUN,
      OK,
      STALE,
      NO_SPACE,
      INVALID_DRAFT
    }

    /**
     * Stays `NOT_RUN` until `execute` is called. It is set exactly once per path through
     * `execute`, either by `refused` or on success.
     */
    private Result result = Result.NOT_RUN;

    public Result result() {
      return result;
    }

    private boolean refused(Result reason) {
      result = reason;
      return false;
    }

    private final SophisticatedAccess.Context context;
    private final ServerPlayer player;
    private final CacheHandle handle;
    private final CacheLedger ledger;
    private final CacheRecord before;
    private final long epoch;
    private final RecipeHolder<CraftingRecipe> recipe;
    private final boolean maximum;
    private final List<Draft> physical = new ArrayList<>();
    private final List<Draft> cache = new ArrayList<>();
    private final Map<Slot, Draft> slots = new IdentityHashMap<>();
    private final CraftingPlanner.Choice choice;
    /**
     * `overflow` is raised through `overflow()` while the native transfer runs. `used` makes each
     * `Transfer` single-use, even when its first run fails.
     */
    private boolean overflow, used;

    private Transfer(
        SophisticatedAccess.Context context,
        CacheHandle handle,
        RecipeHolder<CraftingRecipe> recipe,
        boolean maximum) {
      this.context = context;
      player = (ServerPlayer) context.player();
      this.handle = handle;
      this.recipe = recipe;
      this.maximum = maximum;
      ledger = CacheLedger.get(player.getServer());
      before = ledger.find(handle.cacheId());
      // The reservation epoch is captured so that `currentState` can detect any reservation change
      // made after the snapshot.
      epoch = CraftingReservations.epoch();
      for (Slot slot : context.all()) {
        var draft = new Draft(slot, -1, slot.getItem());
        physical.add(draft);
        slots.put(slot, draft);
      }
      // Only cells that have a filter, hold a positive amount and match at least one recipe
      // ingredient become cache drafts.
      for (int slot = 0; slot < before.state().cells().size(); slot++) {
        var cell = before.state().cells().get(slot);
        if (cell.filter() == null || cell.amount() == 0) continue;
        var prototype = cell.filter().stack(player.registryAccess(), 1);
        if (recipe.value().getIngredients().stream().noneMatch(i -> i.test(prototype))) continue;
        // The cap is one full stack in each of the nine cells. For example, amount 1000 with 100
        // reserved and a max stack of 16 gives min(900, 144) = 144.
        int count =
            batch(
                cell.amount() - CraftingReservations.reservedCache(handle.cacheId(), slot, null),
                9 * Math.min(64, prototype.getMaxStackSize()));
        if (count > 0) cache.add(new Draft(null, slot, prototype.copyWithCount(count)));
      }
      // Sources list physical drafts first and cache drafts after, each as a copy of its snapshot,
      // so planning cannot change the drafts.
      var sources = new ArrayList<ItemStack>();
      physical.forEach(d -> sources.add(d.before.copy()));
      cache.forEach(d -> sources.add(d.before.copy()));
      choice = CraftingPlanner.solve(recipe, 3, 3, 64, 1, maximum, sources, player.level());
    }

    /**
     * Maps a real menu slot to its draft. Slots not captured in `context.all()` pass through
     * unchanged.
     */
    public Slot slot(Slot real) {
      var draft = slots.get(real);
      return draft == null ? real : draft;
    }

    /**
     * Returns the first cache draft still holding the same item and components as `wanted`, or
     * null if there is none.
     */
    public Slot fallback(ItemStack wanted) {
      for (var draft : cache)
        if (!draft.value.isEmpty() && ItemStack.isSameItemSameComponents(draft.value, wanted))
          return draft;
      return null;
    }

    public void overflow() {
      this.overflow = true;
    }

    public boolean execute() {
      // Refuses a second run, a nested run, or any run where the menu, access, cache record, epoch
      // or physical slots changed since construction.
      if (used || CURRENT.get() != null || !currentState()) return refused(Result.STALE);
      used = true;
      // `CURRENT` is cleared in `finally`, so an exception or a refused native transfer never
      // leaves the drafts exposed to later calls on this thread.
      CURRENT.set(this);
      try {
        if (!context.transfer(recipe.id(), choice.grid(), maximum)) {
          return refused(Result.INVALID_DRAFT);
        }
      } finally {
        CURRENT.remove();
      }
      // After the native step the state is checked again, because the native transfer may have
      // touched real state rather than drafts.
      if (overflow) return refused(Result.NO_SPACE);
      if (!currentState()) return refused(Result.STALE);
      if (!validDraft()) return refused(Result.INVALID_DRAFT);
      var edit = before.state().edit();
      for (var draft : cache) {
        // A negative `taken` means items were added to a cache draft. A changed item type or a
        // short `extract` also rejects the whole edit, and nothing is published before this loop
        // ends.
        int taken = draft.before.getCount() - draft.value.getCount();
        if (taken < 0
            || (!draft.value.isEmpty()
                && !ItemStack.isSameItemSameComponents(draft.before, draft.value))
            || edit.extract(draft.cell, taken) != taken) {
          return refused(Result.INVALID_DRAFT);
        }
      }
      var changed = physical.stream().filter(Draft::changed).toList();
      var next = before.withState(edit.finish());
      // The cache edit is published against the snapshot's revision before any physical slot is
      // written. A failed slot write then has a published record to roll back.
      ledger.replace(handle, before.state().revision(), next);
      try {
        for (var draft : changed) draft.original.set(draft.value.copy());
      } catch (RuntimeException | Error failed) {
        restore(changed, next, failed);
        throw failed;
      }
      context.grid().getFirst().setChanged();
      context.recipeUsed(recipe.id());
      context.menu().broadcastChanges();
      result = Result.OK;
      return true;
    }

    /**
     * Compares the cache record by reference, so any replacement counts as a change, even one with
     * equal contents.
     */
    private boolean currentState() {
      var access = AccessGate.resolve(player);
      if (!context.current()
          || !context.menu().getCarried().isEmpty()
          || !access.active()
          || !handle.equals(access.handle())
          || ledger.find(handle.cacheId()) != before
          || epoch != CraftingReservations.epoch()) return false;
      for (var draft : physical)
        if (!ItemStack.matches(draft.before, draft.original.getItem())) return false;
      return true;
    }

    private boolean validDraft() {
      // Rebuilds the 3x3 grid from the draft values, so it checks what the transfer placed rather
      // than the real slots.
      var grid = context.grid().stream().map(slot -> slots.get(slot).value).toList();
      if (!recipe.value().matches(CraftingInput.of(3, 3, grid), player.level())) return false;
      for (var draft : physical)
        if (draft.changed()
            && !draft.value.isEmpty()
            && (draft.value.getCount() > draft.original.getMaxStackSize(draft.value)
                || !draft.original.mayPlace(draft.value))) return false;
      // Checks that the transfer only moved items. Each draft adds its after-count and subtracts
      // its before-count per item type, and every total must be zero. For example, an empty grid
      // cell now holding 1 iron gives +1, and a cache draft going from 144 to 143 iron gives -144
      // + 143, for a total of 0.
      var types = new ArrayList<ItemStack>();
      var balances = new ArrayList<Long>();
      for (var draft : physical) {
        balance(types, balances, draft.before, -1);
        balance(types, balances, draft.value, 1);
      }
      for (var draft : cache) {
        balance(types, balances, draft.before, -1);
        balance(types, balances, draft.value, 1);
      }
      return balances.stream().allMatch(value -> value == 0);
    }

    /**
     * Rolls back only when the ledger still holds the published record and every changed slot is
     * at either its before or its after value. Anything else is thrown into the catch below and
     * logged with no refund, to avoid duplicating items.
     */
    private void restore(List<Draft> changed, CacheRecord published, Throwable failed) {
      try {
        if (ledger.find(handle.cacheId()) != published
            || changed.stream()
                .anyMatch(
                    d ->
                        !ItemStack.matches(d.original.getItem(), d.before)
                            && !ItemStack.matches(d.original.getItem(), d.value))) {
          throw new IllegalStateException("Unrecognized native mutation; refusing duplicate refund");
        }
        for (var draft : changed)
          if (!ItemStack.matches(draft.original.getItem(), draft.before))
            draft.original.set(draft.before.copy());
        if (changed.stream().anyMatch(d -> !ItemStack.matches(d.original.getItem(), d.before))) {
          throw new IllegalStateException("Native slot rollback was not retained");
        }
        // The old state is republished under the next revision after the published one, so
        // revisions keep increasing instead of reusing the snapshot's number.
        var restored = before.state().withRevision(published.state().revision() + 1);
        ledger.replace(handle, published.state().revision(), before.withState(restored));
      } catch (RuntimeException | Error recovery) {
        failed.addSuppressed(recovery);
        FeedMePackages.LOGGER.error(
            "FMP Sophisticated transfer failed during native persistence; preserved evidence without speculative refund",
            failed);
      }
    }
  }

  /**
   * Adds `sign` times the stack's count to the running total for its item and components, matched
   * by linear search. A new type is stored as a one-count copy.
   */
  private static void balance(
      List<ItemStack> types, List<Long> values, ItemStack stack, int sign) {
    if (stack.isEmpty()) return;
    for (int i = 0; i < types.size(); i++)
      if (ItemStack.isSameItemSameComponents(types.get(i), stack)) {
        values.set(i, values.get(i) + sign * (long) stack.getCount());
        return;
      }
    types.add(stack.copyWithCount(1));
    values.add((long) sign * stack.getCount());
  }
}
