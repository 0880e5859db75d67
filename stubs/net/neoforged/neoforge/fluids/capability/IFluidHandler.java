// Stand-in for NeoForge's IFluidHandler (not served here): tanks that fluid can be filled into and drained from.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    /** Whether a fill or drain really happens or is only tried. */
    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() { return this == EXECUTE; }
        public boolean simulate() { return this == SIMULATE; }
    }

    int getTanks();
    FluidStack getFluidInTank(int tank);
    int getTankCapacity(int tank);
    boolean isFluidValid(int tank, FluidStack stack);

    /** How much of the resource was (or would be) taken in. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains up to the resource's amount of that same fluid. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to the amount of whatever fluid is there. */
    FluidStack drain(int maxDrain, FluidAction action);
}
