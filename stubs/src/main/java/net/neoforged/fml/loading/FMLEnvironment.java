// Stand-in for NeoForge's FMLEnvironment: the physical side this process runs as (the host sets it).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
