// Stand-in for the JEI API (not served here): why a recipe transfer cannot happen; null means it can.
package mezz.jei.api.recipe.transfer;

/**
 * Declares no methods, unlike JEI's interface.
 */
public interface IRecipeTransferError {
}
