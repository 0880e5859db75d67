// Stand-in for NeoForge's RegisterPayloadHandlersEvent (not served here): posted on the mod bus so mods register
// their payload types.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** A registrar whose payloads carry the given protocol version. */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
