// Stand-in for NeoForge's IKeyConflictContext: when a key mapping is allowed to fire.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
