/*
 * Registers the mod's server and client config specs and hooks the network payload registration
 * onto the mod event bus at construction. The client config screen is registered only when running
 * on the physical client.
 */
package com.drarevel.rewind;

import com.drarevel.rewind.client.RewindClientSetup;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.network.RewindNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Common mod bootstrap.
 *
 * Config, network payload
 * registration ve client setup burada başlar.
 */
@Mod(Rewind.MOD_ID)
public final class Rewind {
    public static final String MOD_ID = "rewind";
    public static final Logger LOGGER = LoggerFactory.getLogger("BlockEcho");

    public Rewind(IEventBus modBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, RewindConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, RewindClientConfig.SPEC);
        modBus.addListener(RewindNetwork::register);
        // The dist check keeps client-only setup code from being loaded on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            RewindClientSetup.registerConfigScreen(modContainer);
        }
    }
}
