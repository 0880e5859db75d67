// Stand-in for NeoForge's Capabilities (not served here): the capabilities NeoForge defines. NeoForge gives every
// bucket a fluid handler; so does the stand-in.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidBucketWrapper;

public final class Capabilities {
    private Capabilities() {}

    public static final class FluidHandler {
        private FluidHandler() {}

        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler"), IFluidHandler.class);
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM =
                ItemCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler_item"), IFluidHandlerItem.class, Void.class);

        static {
            // In this stub the bucket provider is registered when this class initializes and
            // covers every BucketItem; NeoForge registers its bucket wrappers from its own
            // capability registration event instead.
            ITEM.registerItems(item -> item instanceof BucketItem, (stack, context) -> new FluidBucketWrapper(stack));
        }
    }
}
