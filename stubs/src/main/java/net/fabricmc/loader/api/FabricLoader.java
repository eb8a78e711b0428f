// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The loader as the mod sees it: game/config dirs and which mods are present (see FabricLoaderImpl).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);
}
