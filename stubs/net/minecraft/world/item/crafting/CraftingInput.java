// Stand-in for Minecraft's CraftingInput (not served here): a crafting grid trimmed to the rows and columns
// that hold something, as shaped recipes compare it.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());

    private final int width;
    private final int height;
    private final List<ItemStack> items;
    private final int ingredientCount;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
        this.ingredientCount = (int) items.stream().filter(stack -> !stack.isEmpty()).count();
    }

    /** The items are row by row; empty border rows and columns are cut away. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (width == 0 || height == 0) return EMPTY;
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (items.get(x + y * width).isEmpty()) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (right < 0) return EMPTY;
        int trimmedWidth = right - left + 1;
        int trimmedHeight = bottom - top + 1;
        List<ItemStack> trimmed = new ArrayList<>(trimmedWidth * trimmedHeight);
        for (int y = top; y <= bottom; y++)
            for (int x = left; x <= right; x++) trimmed.add(items.get(x + y * width));
        return new CraftingInput(trimmedWidth, trimmedHeight, List.copyOf(trimmed));
    }

    @Override public ItemStack getItem(int index) { return items.get(index); }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    @Override public int size() { return items.size(); }
    @Override public boolean isEmpty() { return ingredientCount == 0; }
    public int width() { return width; }
    public int height() { return height; }
    public List<ItemStack> items() { return items; }
    public int ingredientCount() { return ingredientCount; }
}
