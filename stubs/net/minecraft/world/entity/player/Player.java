// Stand-in for Minecraft's Player (not served here): a living entity with a profile, an inventory, the open
// menu and the inventory menu, a main arm and a reach; its hands are the selected slot and the off-hand slot.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final List<Component> clientMessages = new ArrayList<>();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide, this);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    /**
     * Both are always false here, so reach is always 4.5, while Minecraft reads them from the game
     * mode.
     */
    public boolean isSpectator() { return false; }
    public boolean isCreative() { return false; }
    public boolean mayBuild() { return abilities.mayBuild; }
    @Override public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    @Override public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }

    /** How far the player reaches blocks: 4.5, or 5 in creative. */
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    /** Whether the block's cube lies within reach (plus the extra distance) of the eyes. */
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double reach = blockInteractionRange() + extra;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /** Messages shown over the hotbar or in chat; the stand-in keeps them for whoever looks. */
    public void displayClientMessage(Component message, boolean actionBar) { clientMessages.add(message); }
    public List<Component> clientMessages() { return clientMessages; }

    /** Drops the stack in front of the player, as an item entity in the level. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        // Here randomly is ignored, and the item appears motionless 1.5 above the feet. Minecraft
        // starts it just below the eyes and throws it forward.
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.5, getZ(), stack);
        entity.setPickUpDelay(40);
        level().addFreshEntity(entity);
        return entity;
    }
}
