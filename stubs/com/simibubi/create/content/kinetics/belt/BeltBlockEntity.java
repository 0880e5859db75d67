// Stand-in for Create (not served here): the block entity of a mechanical belt segment.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;

public class BeltBlockEntity extends SmartBlockEntity {
    public BeltBlockEntity(BlockPos pos) { super(pos); }
}
