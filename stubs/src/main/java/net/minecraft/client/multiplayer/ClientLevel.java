// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The level as the client sees it: a view of the server level the client player is in. Blocks,
// block entities and time are read from it; entities are the server's, except players, which are
// client players (the LocalPlayer and a RemotePlayer per other player). Chunks are loaded within
// the view distance of the client player. Particles and local sounds happen here only.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    /** Chunks this far (in chunks) from the client player are loaded on the client. */
    public static final int VIEW_DISTANCE = 12;

    private final Minecraft minecraft;
    private final ServerLevel source;
    private final Map<UUID, AbstractClientPlayer> players = new LinkedHashMap<>();
    /** Particles added so far, by particle type id. */
    public final Map<Identifier, Integer> particleCounts = new LinkedHashMap<>();

    public ClientLevel(Minecraft minecraft, ServerLevel source) {
        super(source.dimension(), source.getServer());
        this.minecraft = minecraft;
        this.source = source;
    }

    /** The server level this client level shows. */
    public ServerLevel source() { return source; }

    /** Brings the client players in line with the server level's players (spawn / despawn packets). */
    public void refresh(LocalPlayer self, ServerPlayer selfOnServer) {
        Map<UUID, ServerPlayer> here = new LinkedHashMap<>();
        for (ServerPlayer p : source.players()) here.put(p.getUUID(), p);
        players.keySet().retainAll(here.keySet());
        for (ServerPlayer p : here.values()) {
            if (p == selfOnServer) { players.put(p.getUUID(), self); continue; }
            AbstractClientPlayer c = players.get(p.getUUID());
            if (c == null || c == self) players.put(p.getUUID(), c = new RemotePlayer(this, p.getGameProfile()));
            c.sync(p, this);
        }
    }

    public List<AbstractClientPlayer> players() { return new ArrayList<>(players.values()); }

    private Entity view(Entity e) {
        if (e instanceof ServerPlayer p) return players.get(p.getUUID());
        return e;
    }

    @Override public boolean isClientSide() { return true; }

    @Override public long getGameTime() { return source.getGameTime(); }
    @Override public long getDayTime() { return source.getDayTime(); }

    @Override public BlockState getBlockState(BlockPos pos) { return source.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }
    @Override public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) { return source.blockEntitiesIn(chunkX, chunkZ); }

    /** Changes are made by the server; the client's own block writes are not kept. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }

    private boolean inView(int chunkX, int chunkZ) {
        LocalPlayer p = minecraft.player;
        return p != null && p.level() == this
                && Math.abs(chunkX - (p.getBlockX() >> 4)) <= VIEW_DISTANCE && Math.abs(chunkZ - (p.getBlockZ() >> 4)) <= VIEW_DISTANCE;
    }

    @Override public boolean hasChunkAt(BlockPos pos) { return inView(pos.getX() >> 4, pos.getZ() >> 4); }

    /** A loaded chunk, or null when it is outside the view distance (and load is false or not). */
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return inView(chunkX, chunkZ) ? new LevelChunk(this, chunkX, chunkZ) : null;
    }

    @Override
    public Entity getEntity(int id) { return view(source.getEntity(id)); }

    @Override
    public Entity getEntity(UUID id) { return view(source.getEntity(id)); }

    /** The entities the client knows, players as client players. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : source.getAllEntities()) {
            Entity v = view(e);
            if (v != null) out.add(v);
        }
        return out;
    }

    @Override public Iterable<Entity> getAllEntities() { return entitiesForRendering(); }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesForRendering())
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesForRendering())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType());
        particleCounts.merge(id, 1, Integer::sum);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, getRandom(), false, 0,
                SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }
}
