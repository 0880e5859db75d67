// Stand-in for Create's LogisticallyLinkedBehaviour (not served here): a block's link to a network frequency.
package com.simibubi.create.content.logistics.packagerLink;

import com.simibubi.create.Create;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LogisticallyLinkedBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<LogisticallyLinkedBehaviour> TYPE = new BehaviourType<>("logistically_linked");

    public enum RequestType { RESTOCK, REDSTONE, PLAYER }

    public UUID freqId;

    public LogisticallyLinkedBehaviour(SmartBlockEntity blockEntity, UUID freqId) {
        super(blockEntity);
        this.freqId = freqId;
        Create.LOGISTICS.network(freqId);
    }

    @Override public BehaviourType<?> getType() { return TYPE; }

    /** A locked network lets only its owner interact; anyone else is told so. */
    public boolean mayInteractMessage(Player player) {
        LogisticsNetwork network = Create.LOGISTICS.logisticsNetworks.get(freqId);
        if (network == null || !network.locked || player.getUUID().equals(network.owner)) return true;
        // Create shows this refusal in red; this stub sends the translated text with no colour.
        player.displayClientMessage(Component.translatable("create.logistically_linked.protected"), true);
        return false;
    }
}
