/*
 * Works out a crafting grid from a list of source stacks without changing them. solve merges equal
 * stacks into a pool, and layout maps the recipe's ingredients onto grid cells. assign and place
 * then run a backtracking search that picks one pool entry per cell, charging that entry sets
 * units for each cell it fills. A step counter shared across one search stops runaway cases with
 * TooComplex. For a maximum plan, solve searches the set count by halves between minimum and
 * maxStack, then checks the chosen grid against the recipe's own matches.
 */
package dev.dalreto.feedmepackages.consumption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/**
 * Plans a crafting grid from pooled stacks: which item goes into each cell, and how many sets.
 * Sources are only read, never changed.
 */
public final class CraftingPlanner {
    private CraftingPlanner() {}

    /** Steps the cell assignment may take before the plan is given up as too complex. */
    private static final int SEARCH_LIMIT = 20_000;

    public enum Error { NONE, MISSING, UNSUPPORTED, TOO_COMPLEX }

    /** grid has one entry per cell, row by row, with the wanted count; EMPTY for blank cells. */
    public record Choice(Error error, int sets, List<ItemStack> grid) {
        public Choice {
            // The copy keeps later changes to the caller's list out of the choice; List.copyOf
            // also rejects null entries.
            grid = List.copyOf(grid);
        }

        static Choice failed(Error error) {
            return new Choice(error, 0, List.of());
        }
    }

    private static final class TooComplex extends RuntimeException {
        TooComplex() {
            // Stackless, since it only unwinds the recursion back to solve.
            super(null, null, false, false);
        }
    }

    /**
     * With maximum, as many sets as the sources, maxStack and each item's stack size allow, but at
     * least minimum; otherwise exactly minimum sets.
     */
    public static Choice solve(RecipeHolder<CraftingRecipe> recipe, int width, int height, int maxStack, int minimum,
                               boolean maximum, List<ItemStack> sources, Level level) {
        var layout = layout(recipe.value(), width, height);
        // A recipe that does not fit the grid, or a minimum below one, is reported as UNSUPPORTED.
        if (layout == null || minimum < 1) return Choice.failed(Error.UNSUPPORTED);
        // Equal stacks are pooled, so each distinct item and component set is one candidate.
        var pool = new ArrayList<ItemStack>();
        for (var source : sources) {
            if (source.isEmpty()) continue;
            // The pool is searched linearly. Copies are grown, so the caller's stacks keep their
            // counts. For example, sources of 32 planks, 16 planks and 8 sticks pool to 48 planks
            // and 8 sticks.
            var same = pool.stream().filter(p -> ItemStack.isSameItemSameComponents(p, source)).findFirst();
            if (same.isPresent()) same.get().grow(source.getCount());
            else pool.add(source.copy());
        }
        try {
            int[] lowest = assign(layout, pool, minimum, maxStack);
            // If minimum sets cannot be placed, no larger count can either, so the plan is
            // MISSING.
            if (lowest == null) return Choice.failed(Error.MISSING);
            int sets = minimum;
            int[] chosen = lowest;
            if (maximum) {
                // Feasibility only falls as the sets grow, so the largest feasible count is searched by halves.
                int low = minimum;
                // high is at least minimum, so the loop is skipped when maxStack lies below it.
                int high = Math.max(minimum, maxStack);
                while (low < high) {
                    // Rounding middle up keeps the loop moving when low and high differ by one.
                    // With low 4 and high 5 it tries 5; rounding down would try 4 again and never
                    // end.
                    int middle = low + (high - low + 1) / 2;
                    int[] tried = assign(layout, pool, middle, maxStack);
                    if (tried != null) {
                        low = middle;
                        chosen = tried;
                    } else {
                        high = middle - 1;
                    }
                }
                sets = low;
            }
            // Every cell starts EMPTY. layout has width*height entries in the same row order, so
            // each chosen index lines up with a grid slot.
            var grid = new ArrayList<ItemStack>(Collections.nCopies(width * height, ItemStack.EMPTY));
            for (int cell = 0; cell < layout.size(); cell++) {
                // Each filled cell gets sets units of its pool item; for example, 3 sets of a
                // four-cell recipe give four stacks of 3.
                if (chosen[cell] >= 0) grid.set(cell, pool.get(chosen[cell]).copyWithCount(sets));
            }
            var single = grid.stream().map(stack -> stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1)).toList();
            // The search only tested each cell's ingredient. matches also applies the recipe's own
            // rules, and a grid it rejects is UNSUPPORTED.
            if (!recipe.value().matches(CraftingInput.of(width, height, single), level)) return Choice.failed(Error.UNSUPPORTED);
            return new Choice(Error.NONE, sets, grid);
        } catch (TooComplex tooComplex) {
            return Choice.failed(Error.TOO_COMPLEX);
        }
    }

    /**
     * The per-cell cap for a fill that adds batches sets: on a grid that already holds the recipe
     * the current sets count too.
     */
    public static int fillLimit(RecipeHolder<CraftingRecipe> recipe, CraftingContainer grid, Level level, int batches) {
        // On a grid that already matches, the smallest non-empty stack is the number of sets
        // already laid.
        int current = recipe.value().matches(grid.asCraftInput(), level)
                ? grid.getItems().stream().filter(stack -> !stack.isEmpty()).mapToInt(ItemStack::getCount).min().orElse(0) : 0;
        // The sum is taken in long so a large batches cannot overflow, then capped at the grid's
        // stack size. A batches of 0 or below counts as one. For example, current 5, batches 3 and
        // a cap of 64 give 8.
        return (int) Math.min(grid.getMaxStackSize(), (long) current + Math.max(1, batches));
    }

    /**
     * The ingredient of each grid cell, row by row, or null when the recipe does not fit. A shaped
     * recipe sits in the top left corner; a shapeless one fills cells in order.
     */
    private static List<Ingredient> layout(CraftingRecipe recipe, int width, int height) {
        var ingredients = recipe.getIngredients();
        var cells = new ArrayList<Ingredient>(Collections.nCopies(width * height, Ingredient.EMPTY));
        if (recipe instanceof ShapedRecipe shaped) {
            // A shaped recipe wider or taller than the grid cannot be placed.
            if (shaped.getWidth() > width || shaped.getHeight() > height) return null;
            for (int row = 0; row < shaped.getHeight(); row++) {
                for (int column = 0; column < shaped.getWidth(); column++) {
                    // Ingredients are stored row by row at the recipe's own width and placed at
                    // the grid's width. In a 3x3 grid, the second row of a 2-wide recipe starts at
                    // cell 3.
                    cells.set(row * width + column, ingredients.get(row * shaped.getWidth() + column));
                }
            }
        } else {
            // Shapeless ingredients beyond the cell count cannot fit.
            if (ingredients.size() > width * height) return null;
            for (int i = 0; i < ingredients.size(); i++) cells.set(i, ingredients.get(i));
        }
        return cells;
    }

    /**
     * Picks one pooled item for every non-empty cell so that each gets sets units. Returns the
     * pool index per cell (-1 for blank cells), or null when the pool cannot cover it.
     */
    private static int[] assign(List<Ingredient> layout, List<ItemStack> pool, int sets, int maxStack) {
        int[] chosen = new int[layout.size()];
        // left holds the pool's remaining units, so a candidate used by several cells is charged
        // for each of them.
        int[] left = pool.stream().mapToInt(ItemStack::getCount).toArray();
        // A one-element array, so all recursive calls share one step counter.
        int[] steps = {0};
        return place(layout, pool, sets, maxStack, 0, chosen, left, steps) ? chosen : null;
    }

    private static boolean place(List<Ingredient> layout, List<ItemStack> pool, int sets, int maxStack, int cell,
                                 int[] chosen, int[] left, int[] steps) {
        if (cell == layout.size()) return true;
        var ingredient = layout.get(cell);
        // Blank cells take no item and are marked -1 without spending a step.
        if (ingredient.isEmpty()) {
            chosen[cell] = -1;
            return place(layout, pool, sets, maxStack, cell + 1, chosen, left, steps);
        }
        for (int candidate = 0; candidate < pool.size(); candidate++) {
            // Every candidate looked at counts, including those skipped.
            if (++steps[0] > SEARCH_LIMIT) throw new TooComplex();
            var stack = pool.get(candidate);
            // A candidate must still hold sets units. sets must fit within both maxStack and the
            // item's own stack size, and one unit must satisfy the ingredient.
            if (left[candidate] < sets || sets > Math.min(maxStack, stack.getMaxStackSize())
                    || !ingredient.test(stack.copyWithCount(1))) continue;
            left[candidate] -= sets;
            chosen[cell] = candidate;
            if (place(layout, pool, sets, maxStack, cell + 1, chosen, left, steps)) return true;
            // The charge is undone before the next candidate, so a failed branch leaves left as it
            // found it.
            left[candidate] += sets;
        }
        return false;
    }
}
