// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The single loader instance. Game dir defaults to ./run; the launcher calls setGameDir before init.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new TreeMap<>();
    private volatile Path gameDir = Path.of("run").toAbsolutePath().normalize();

    private FabricLoaderImpl() {
        // The mod itself plus the host pseudo-mods; any other id (optional integrations) is absent.
        for (String id : new String[] {"ziellskills", "minecraft", "java", "fabricloader", "fabric-api"}) {
            mods.put(id, new Container(id));
        }
    }

    public static void setGameDir(Path dir) {
        INSTANCE.gameDir = dir.toAbsolutePath().normalize();
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        // Like the real loader, the config dir exists once asked for.
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    private record Container(String id) implements ModContainer {
    }
}
