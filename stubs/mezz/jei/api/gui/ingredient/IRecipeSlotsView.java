// Stand-in for the JEI API (not served here): a read-only view of a recipe layout's slots.
package mezz.jei.api.gui.ingredient;

/**
 * Declares no methods, unlike JEI's interface.
 */
public interface IRecipeSlotsView {
}
