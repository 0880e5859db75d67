// Stand-in for NeoForge's FluidUtil (not served here): finds an item's fluid handler, moves fluid between
// handlers and places fluid into the world.
package net.neoforged.neoforge.fluids;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {}

    /** The handler registered for the stack's item; it works on this very stack (callers pass copies). */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        return Optional.ofNullable(stack.getCapability(Capabilities.FluidHandler.ITEM));
    }

    /**
     * Moves up to maxAmount from source to destination: what the source could give is offered, what the
     * destination would take is drained for real and then filled. Returns what the destination reported
     * taking (or would take, when not transferring), or empty.
     */
    public static FluidStack tryFluidTransfer(IFluidHandler destination, IFluidHandler source, int maxAmount, boolean doTransfer) {
        FluidStack offered = source.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) return FluidStack.EMPTY;
        int accepted = destination.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return FluidStack.EMPTY;
        FluidStack wanted = offered.copyWithAmount(accepted);
        if (!doTransfer) return wanted;
        FluidStack drained = source.drain(wanted, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return FluidStack.EMPTY;
        drained.setAmount(destination.fill(drained, IFluidHandler.FluidAction.EXECUTE));
        return drained;
    }

    /**
     * Places the resource as a fluid block at the position, drawing it from the source: into a block that holds
     * fluids if it accepts it, else over air or a replaceable block. False when nothing was placed.
     */
    public static boolean tryPlaceFluid(Player player, Level level, InteractionHand hand, BlockPos pos, IFluidHandler source, FluidStack resource) {
        if (level == null || pos == null || resource.isEmpty()) return false;
        Fluid fluid = resource.getFluid();
        if (!resource.getFluidType().canBePlacedInLevel(level, pos, resource)) return false;
        if (source.drain(resource, IFluidHandler.FluidAction.SIMULATE).isEmpty()) return false;
        BlockState destination = level.getBlockState(pos);
        boolean container = destination.getBlock() instanceof LiquidBlockContainer holder
                && holder.canPlaceLiquid(player, level, pos, destination, fluid);
        if (!destination.isAir() && !destination.canBeReplaced(fluid) && !container) return false;
        FluidStack drained = source.drain(resource, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return false;
        if (container) return ((LiquidBlockContainer) destination.getBlock()).placeLiquid(level, pos, destination, fluid);
        // Sets the fluid block straight over what is there, where NeoForge first breaks a
        // replaceable block so that it drops, and it also plays the bucket-empty sound; neither
        // happens here.
        level.setBlock(pos, fluid.createLegacyBlock(), 11);
        return true;
    }
}
