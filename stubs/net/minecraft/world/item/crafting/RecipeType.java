// Stand-in for Minecraft's RecipeType (not served here): which kind of recipe, such as crafting.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Not put into a registry, unlike Minecraft's recipe types.
     */
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override public String toString() { return name; }
        };
    }
}
