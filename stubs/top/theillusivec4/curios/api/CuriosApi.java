// Stand-in for the Curios API (not served here): each entity type gets the slot types that the loaded slot data
// grants it, one slot each, kept as a data attachment and saved with the player.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private CuriosApi() {}

    /** Entity type id to the slot types granted to it, read from data/<ns>/curios/entities by the host. */
    private static volatile Map<String, List<String>> entitySlots = Map.of();

    private static final AttachmentType<Inventory> INVENTORY = new AttachmentType<>("curios:inventory",
            Inventory::new, Inventory::save, Inventory::load);

    public static void setEntitySlots(Map<String, List<String>> slots) { entitySlots = Map.copyOf(slots); }

    /** Players are minecraft:player; another entity names its type through its class. */
    public static String typeOf(Entity entity) {
        if (entity instanceof Player) return "minecraft:player";
        CuriosEntity named = entity.getClass().getAnnotation(CuriosEntity.class);
        return named == null ? null : named.value();
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        String type = typeOf(entity);
        if (type == null || !entitySlots.containsKey(type)) return Optional.empty();
        return Optional.of(entity.getData(INVENTORY));
    }

    /** Marks a stand-in entity class with the entity type id that slot data names. */
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface CuriosEntity {
        String value();
    }

    private static final class Stacks extends ItemStackHandler implements IDynamicStackHandler {
        Stacks(int size) { super(size); }

        @Override public int getSlotLimit(int slot) { return 1; }
    }

    private record Handler(String identifier, Stacks stacks, Stacks cosmetic) implements ICurioStacksHandler {
        @Override public IDynamicStackHandler getStacks() { return stacks; }
        @Override public IDynamicStackHandler getCosmeticStacks() { return cosmetic; }
        @Override public String getIdentifier() { return identifier; }
        @Override public int getSlots() { return stacks.getSlots(); }
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity entity;
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        Inventory(Entity holder) {
            this.entity = (LivingEntity) holder;
            for (String slot : entitySlots.getOrDefault(typeOf(holder), List.of())) curios.put(slot, new Handler(slot, new Stacks(1), new Stacks(1)));
        }

        @Override public Map<String, ICurioStacksHandler> getCurios() { return curios; }

        @Override
        public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
            List<SlotResult> found = new ArrayList<>();
            curios.forEach((id, handler) -> {
                for (boolean cosmetic : new boolean[] {false, true}) {
                    IDynamicStackHandler stacks = cosmetic ? handler.getCosmeticStacks() : handler.getStacks();
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        ItemStack stack = stacks.getStackInSlot(i);
                        // Every result reports visible as true, where Curios takes it from the
                        // slot's render toggle.
                        if (!stack.isEmpty() && filter.test(stack)) found.add(new SlotResult(new SlotContext(id, entity, i, cosmetic, true), stack));
                    }
                }
            });
            return found;
        }

        @Override
        public void setEquippedCurio(String identifier, int index, ItemStack stack) {
            ICurioStacksHandler handler = curios.get(identifier);
            if (handler != null) handler.getStacks().setStackInSlot(index, stack);
        }

        Tag save() {
            CompoundTag tag = new CompoundTag();
            curios.forEach((id, handler) -> {
                CompoundTag slots = new CompoundTag();
                slots.put("stacks", write(handler.getStacks()));
                slots.put("cosmetics", write(handler.getCosmeticStacks()));
                tag.put(id, slots);
            });
            return tag;
        }

        private static ListTag write(IDynamicStackHandler stacks) {
            ListTag list = new ListTag();
            for (int i = 0; i < stacks.getSlots(); i++) list.add(stacks.getStackInSlot(i).saveOptional(RegistryAccess.EMPTY));
            return list;
        }

        static Inventory load(Entity holder, Tag saved) {
            Inventory inventory = new Inventory(holder);
            CompoundTag tag = (CompoundTag) saved;
            inventory.curios.forEach((id, handler) -> {
                read(tag.getCompound(id).getList("stacks", Tag.TAG_COMPOUND), handler.getStacks());
                read(tag.getCompound(id).getList("cosmetics", Tag.TAG_COMPOUND), handler.getCosmeticStacks());
            });
            return inventory;
        }

        private static void read(ListTag list, IDynamicStackHandler stacks) {
            for (int i = 0; i < Math.min(list.size(), stacks.getSlots()); i++)
                stacks.setStackInSlot(i, ItemStack.parseOptional(RegistryAccess.EMPTY, list.getCompound(i)));
        }
    }
}
