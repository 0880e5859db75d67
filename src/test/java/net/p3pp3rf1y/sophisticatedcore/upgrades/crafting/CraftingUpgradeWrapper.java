// Test fake of Sophisticated Core's crafting upgrade settings: the grid refills after each craft.
package net.p3pp3rf1y.sophisticatedcore.upgrades.crafting;

public class CraftingUpgradeWrapper {
    /**
     * Fixed at true; no setter exists to turn refilling off.
     */
    public boolean shouldRefillCraftingGridNBT() { return true; }
}
