// Stand-in for the Curios API (not served here): the curio slots of one entity.
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();
    List<SlotResult> findCurios(Predicate<ItemStack> filter);
    void setEquippedCurio(String identifier, int index, ItemStack stack);

    default boolean isSlotActive(String identifier, int index) {
        ICurioStacksHandler handler = getCurios().get(identifier);
        return handler != null && index >= 0 && index < handler.getSlots();
    }
}
