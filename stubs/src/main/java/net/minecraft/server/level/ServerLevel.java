// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The server's level of one dimension (see Level for the block map and entities); adds players,
// particles, spawn point, chunk source and the per-tick update.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager();
    private final long seed = new java.util.Random().nextLong();
    private LevelData.RespawnData respawnData;

    public ServerLevel(ResourceKey<Level> dimension, MinecraftServer server) {
        super(dimension, server);
        respawnData = LevelData.RespawnData.of(dimension, new BlockPos(0, getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0), 0f, 0f);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(dimension, server); }

    /** One game tick: the clocks advance, then every entity (players included) ticks. */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
        tickEntities();
    }

    public List<ServerPlayer> players() { return levelPlayers(); }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : levelPlayers()) if (filter.test(p)) out.add(p);
        return out;
    }

    /** A player joining this level (login, respawn, change of dimension); fires ENTITY_LOAD. */
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    /** A player leaving this level (logout, death respawn, change of dimension); fires ENTITY_UNLOAD. */
    public void removePlayerImmediately(ServerPlayer player) { removeEntityNow(player); }

    /** Particles are not drawn by anyone; returns how many players are close enough (32 blocks) to have seen them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : levelPlayers()) if (p.distanceToSqr(x, y, z) < 32 * 32) n++;
        return n;
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    public long getSeed() { return seed; }

    /** Where players without their own respawn point appear. */
    public LevelData.RespawnData getRespawnData() { return respawnData; }
    public void setRespawnData(LevelData.RespawnData data) { respawnData = data; }
}
