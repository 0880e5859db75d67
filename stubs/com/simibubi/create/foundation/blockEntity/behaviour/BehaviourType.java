// Stand-in for Create's block entity behaviour type (not served here).
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
