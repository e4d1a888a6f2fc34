// Stand-in for Minecraft's RegistryAccess: the built-in registries as one lookup provider.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The stand-in has only built-in registries, so every level and buffer shares this one. */
    RegistryAccess BUILTIN = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
            Registry<?> registry = BuiltInRegistries.byKey(registryKey);
            return registry == null ? Optional.empty() : Optional.of((HolderLookup.RegistryLookup<T>) registry.asLookup());
        }
    };

    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
        @SuppressWarnings("unchecked")
        Registry<E> registry = (Registry<E>) BuiltInRegistries.byKey(registryKey);
        return Optional.ofNullable(registry);
    }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>registry(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }
}
