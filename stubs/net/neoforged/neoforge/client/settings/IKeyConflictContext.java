// Stand-in for NeoForge's IKeyConflictContext (not served here): when a key mapping is active, and which contexts share keys.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
