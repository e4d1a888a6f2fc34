// Stand-in for NeoForge's IExtensionPoint: marker of objects a mod hands to the loader (e.g. its config screen factory).
package net.neoforged.fml;

public interface IExtensionPoint {
}
