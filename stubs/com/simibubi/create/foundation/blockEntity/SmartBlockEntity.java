// Stand-in for Create's SmartBlockEntity (not served here): a block entity made of behaviours.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();

    /**
     * Takes only a position, while Create's constructor also takes the block entity type and block
     * state.
     */
    public SmartBlockEntity(BlockPos pos) { super(pos); }

    public void addBehaviour(BlockEntityBehaviour behaviour) { behaviours.put(behaviour.getType(), behaviour); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) { return (T) behaviours.get(type); }
}
