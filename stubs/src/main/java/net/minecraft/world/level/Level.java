// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A dimension: an in-memory block map over a flat default terrain, block entities, entities
// and the clock. ServerLevel is the only concrete kind.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final MinecraftServer server;
    private final int minY, maxY;
    /** Default terrain of this dimension, from the bottom layer up: bedrock at minY, then filler, then the top blocks. */
    private final BlockState bedrock, filler, under, top;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final Map<Integer, Entity> byId = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private long gameTime, dayTime;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, MinecraftServer server) {
        this.dimension = dimension;
        this.server = server;
        boolean overworld = !dimension.equals(NETHER) && !dimension.equals(END);
        minY = overworld ? -64 : 0;
        maxY = overworld ? 319 : 255;
        bedrock = Blocks.BEDROCK.defaultBlockState();
        if (overworld) {
            filler = Blocks.STONE.defaultBlockState();
            under = Blocks.DIRT.defaultBlockState();
            top = Blocks.GRASS_BLOCK.defaultBlockState();
        } else {
            filler = under = top = block(dimension.equals(NETHER) ? "netherrack" : "end_stone");
        }
    }

    private static BlockState block(String path) { return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path)).defaultBlockState(); }

    /** The flat terrain: bedrock at minY, filler up to 55, the under layer 56..59, the top block at 60, air above; the nether's roof (filler 101..126, bedrock at 127) closes its cave. */
    private BlockState terrain(int y) {
        if (y == minY) return bedrock;
        if (dimension.equals(NETHER) && y > 100 && y <= 127) return y == 127 ? bedrock : filler;
        if (y > 60) return Blocks.AIR.defaultBlockState();
        return y == 60 ? top : y >= 56 ? under : filler;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public MinecraftServer getServer() { return server; }
    public boolean isClientSide() { return false; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    public RandomSource getRandom() { return random; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    /** Overworld: sky light, no ceiling; nether: ceiling, no sky light; end: neither. */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        return new net.minecraft.world.level.dimension.DimensionType(dimension.equals(OVERWORLD) || (!dimension.equals(NETHER) && !dimension.equals(END)),
                dimension.equals(NETHER), minY, maxY - minY + 1);
    }

    public int getMinY() { return minY; }
    /** The highest y a block can be at. */
    public int getMaxY() { return maxY; }
    public boolean isOutsideBuildHeight(int y) { return y < minY || y > maxY; }

    // ------------------------------------------------------------------ time

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    /** The overworld's time of day (this level's own clock when there is no server). */
    public long getOverworldClockTime() {
        Level ow = server == null ? null : server.overworld();
        return ow == null ? dayTime : ow.getDayTime();
    }
    public boolean isDay() { long t = Math.floorMod(getOverworldClockTime(), 24000L); return t < 12542 || t >= 23460; }
    public boolean isNight() { return !isDay(); }

    /** Advances the game time and the time of day by one tick. */
    protected void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** Every entity ticks; removed or departed entities are then dropped. */
    protected void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) if (isHere(e)) e.tick();
        purge();
    }

    // ------------------------------------------------------------------ blocks

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState s = blocks.get(pos.asLong());
        return s != null ? s : terrain(pos.getY());
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Puts the state at the position. A block entity stays when only the state of the same block
     * changes; otherwise the old one is removed and the new block's one (if any) created.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        blocks.put(key, state);
        BlockEntity be = blockEntities.get(key);
        if (be != null && old.getBlock() != state.getBlock()) {
            be.setRemoved();
            blockEntities.remove(key);
            be = null;
        }
        if (be != null) be.setBlockState(state);
        else {
            BlockEntity created = state.getBlock().newBlockEntity(pos.immutable(), state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    /** Breaks the block: with dropBlock its drops spawn as items; a container's contents always spill out. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity be = getBlockEntity(pos);
        if (dropBlock) Block.dropResources(state, this, pos, be);
        if (be instanceof Container c)
            for (int i = 0; i < c.getContainerSize(); i++) Block.popResource(this, pos, c.removeItemNoUpdate(i));
        if (be instanceof JukeboxBlockEntity jb) Block.popResource(this, pos, jb.getTheItem());
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /** Takes the block entity out without touching the block or its contents. */
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** Puts the block entity in at its own position, in place of the one there. */
    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
    }

    /** Stand-in: the block entities whose position is in the given chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == chunkX && p.getZ() >> 4 == chunkZ) out.put(p, be);
        }
        return out;
    }

    /** The y just above the highest block of the column that counts for the heightmap (minY if none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = maxY; y >= minY; y--)
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        return minY;
    }

    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000; }
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, chunkX, chunkZ); }

    /** Nothing stands above the position that blocks sky light (opaque full blocks). */
    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y <= maxY; y++)
            if (getBlockState(p.set(pos.getX(), y, pos.getZ())).isSolidRender()) return false;
        return true;
    }

    /** Sky light: 15 under open sky in the overworld, else 0. Block light: no light sources are modelled, 0. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return dimension.equals(OVERWORLD) && canSeeSky(pos) ? 15 : 0;
        return 0;
    }

    /** Whether a neighbouring block powers this one (a block of redstone next to it). */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(getBlockState(pos.relative(d)).getBlock());
            if (id.getPath().equals("redstone_block")) return true;
        }
        return false;
    }

    /** Clients are not modelled, so there is nobody to send the change to. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ------------------------------------------------------------------ entities

    private boolean isHere(Entity e) { return !e.isRemoved() && e.level() == this; }

    /** Adds the entity and fires ServerEntityEvents.ENTITY_LOAD. */
    public boolean addFreshEntity(Entity entity) {
        Entity had = byUuid.get(entity.getUUID());
        if (entity.isRemoved() || had != null && isHere(had)) return false;
        entities.add(entity);
        byUuid.put(entity.getUUID(), entity);
        byId.put(entity.getId(), entity);
        if (this instanceof ServerLevel sl) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, sl);
        return true;
    }

    /** Takes the entity out now and fires ServerEntityEvents.ENTITY_UNLOAD. */
    protected void removeEntityNow(Entity entity) {
        if (!entities.remove(entity)) return;
        byUuid.remove(entity.getUUID(), entity);
        byId.remove(entity.getId(), entity);
        if (this instanceof ServerLevel sl) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, sl);
    }

    /** Drops entities that were removed or moved to another level. */
    private void purge() {
        for (Entity e : new ArrayList<>(entities)) if (!isHere(e)) removeEntityNow(e);
    }

    public Entity getEntity(int id) {
        Entity e = byId.get(id);
        return e != null && isHere(e) ? e : null;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = byUuid.get(uuid);
        return e != null && isHere(e) ? e : null;
    }

    /** Every entity in the level (a snapshot). */
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (isHere(e)) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities)
            if (e != except && isHere(e) && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && isHere(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        return out;
    }

    /** The players in this level. */
    protected List<ServerPlayer> levelPlayers() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && isHere(p)) out.add(p);
        return out;
    }

    // ------------------------------------------------------------------ sounds

    /** Players within hearing range (16 blocks, more for loud sounds) get "[sound] id"; except is left out. */
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0f, volume);
        for (ServerPlayer p : levelPlayers())
            if (p != except && p.distanceToSqr(x, y, z) <= range * range) p.receive("[sound] " + sound.location());
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Entity except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos, sound.value(), source, volume, pitch);
    }

    /** A sound only this client hears; the server level has no listener (ClientLevel plays it). */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    /** Particles exist on clients only (ClientLevel shows them); the server level ignores them. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
