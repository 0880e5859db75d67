/*
 * Copies the network of a clicked Create logistics link into the held pendant's NETWORK component.
 * Blocks without a link get the default item behaviour. The client only reports success, and the
 * server checks access before writing the link's frequency id.
 */
package dev.dalreto.feedmepackages.item;

import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.dalreto.feedmepackages.registry.FmpRegistries;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The pendant worn in the necklace slot. Used on a Create logistics link, it takes that link's
 * network, as Create's own linked items do.
 */
public class PendantItem extends Item {
    public PendantItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var link = BlockEntityBehaviour.get(context.getLevel(), context.getClickedPos(), LogisticallyLinkedBehaviour.TYPE);
        // Without a link behaviour at that position, the item acts as a plain item.
        if (link == null) return super.useOn(context);
        // The client does not write anything. The component is set on the server only.
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        // A locked network refuses players it does not belong to, with Create's own message.
        if (context.getPlayer() != null && !link.mayInteractMessage(context.getPlayer())) return InteractionResult.FAIL;
        // Overwrites any earlier network on this stack with the link's freqId.
        context.getItemInHand().set(FmpRegistries.NETWORK.get(), link.freqId);
        return InteractionResult.SUCCESS;
    }
}
