// Stand-in for the Curios API (not served here): one slot type of an entity, with its normal and cosmetic stacks.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
    IDynamicStackHandler getCosmeticStacks();
    String getIdentifier();
    int getSlots();
}
