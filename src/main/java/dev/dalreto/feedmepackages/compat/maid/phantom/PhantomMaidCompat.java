package dev.dalreto.feedmepackages.compat.maid.phantom;

import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomFlight;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomPortReturn;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomTasks;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.Phantom102Gate;
import dev.dalreto.feedmepackages.compat.maid.phantom.v103.Phantom103Flight;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

/**
 * Runtime gates for Phantom's maid couriers, covering the modern (v103),
 * classic (1.0.0) and v102 integrations.
 */
public final class PhantomMaidCompat {

    private PhantomMaidCompat() {}

    /** True when the modern (v103) flight integration is enabled. */
    public static boolean modern() {
        return Phantom103Flight.enabled();
    }

    /** True when the classic Phantom 1.0.0 flight shape is compatible. */
    public static boolean classic() {
        return OptionalMixins.phantom100FlightCompatible();
    }

    /** True when any of the supported integrations is enabled. */
    public static boolean enabled() {
        return modern() || classic() || Phantom102Gate.enabled();
    }

    /** Flight wiring for the detected integration is in place. */
    public static boolean flightReady() {
        // The ternary binds loosest. On modern only the v103 flight shape is checked. Otherwise
        // either classic, or the v102 gate together with its flight shape, and in both cases the
        // task registry and the flight profile must also load.
        return modern() ? OptionalMixins.phantom103FlightCompatible()
                : (classic() || Phantom102Gate.enabled() && OptionalMixins.phantom102FlightCompatible())
                && MaidPhantomTasks.available() && MaidPhantomFlight.available();
    }

    /** Native launch, arrival and return policy are all available. */
    public static boolean ready() {
        // Classic is exempt from the v102 belt shape check, but the v102 base shape is required on
        // every path.
        return flightReady() && OptionalMixins.phantom102Compatible()
                && (classic() || OptionalMixins.phantom102BeltCompatible())
                && portReady();
    }

    /** Port return handling for the detected integration is in place. */
    public static boolean portReady() {
        // Modern needs both the v103 port and belt shapes. Every other path needs the v102
        // port-return shape.
        return modern() ? OptionalMixins.phantom103PortCompatible()
                && OptionalMixins.phantom103BeltCompatible()
                : OptionalMixins.phantom102PortReturnCompatible() && MaidPhantomPortReturn.available();
    }
}
