// Stand-in for NeoForge's IConfigSpec: a config definition the loader fills from a file.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isEmpty();
}
