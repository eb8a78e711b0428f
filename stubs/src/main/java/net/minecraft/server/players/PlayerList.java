// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Online players and ops. join/leave/respawn are the stand-in's entry points for a launcher or test.
// Each player's data (entity data with its persistent attachments) is saved as world/playerdata/<uuid>.dat
// when it leaves (also at server stop) and read back when it joins again.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(new ArrayList<>(players.values())); }

    public ServerPlayer getPlayer(UUID id) { return players.get(id); }

    /** Case-insensitive, online players only. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players.values()) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : getPlayers()) p.sendSystemMessage(message, overlay);
    }

    /** Kept per UUID for the server's lifetime, so they survive respawns and rejoins. */
    public ServerStatsCounter getPlayerStats(Player player) {
        return stats.computeIfAbsent(player.getUUID(), k -> new ServerStatsCounter());
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements a = advancements.computeIfAbsent(player.getUUID(), k -> new PlayerAdvancements(player));
        a.setPlayer(player);
        return a;
    }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.id()); }

    public void op(GameProfile profile) { ops.add(profile.id()); }

    public void deop(GameProfile profile) { ops.remove(profile.id()); }

    /**
     * Logs a player in (offline-mode UUID from the name): a new ServerPlayer loaded from its saved data
     * (in the saved dimension) or else placed at the overworld spawn, announces it and fires
     * ServerPlayerEvents.JOIN and ServerPlayConnectionEvents.JOIN.
     */
    public ServerPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (players.containsKey(id)) throw new IllegalStateException(name + " is already online");
        GameProfile profile = new GameProfile(id, name);
        if (op) op(profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        Path file = dataFile(id);
        if (Files.exists(file)) {
            try {
                ValueInput in = TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
                player.load(in);
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(in.getStringOr("Dimension", "minecraft:overworld"))));
                player.setLevel(level != null ? level : server.overworld());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else player.moveToSpawn();
        players.put(id, player);
        player.level().addNewPlayer(player);
        broadcastSystemMessage(Component.literal(name + " joined the game"), false);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, ServerPlayNetworking.getSender(player), server);
        return player;
    }

    /** Logs a player out: DISCONNECT and ServerPlayerEvents.LEAVE fire while it is still in the world. */
    public void leave(ServerPlayer player) {
        if (players.get(player.getUUID()) != player) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        ServerPlayerEvents.LEAVE.invoker().onLeave(player);
        player.closeContainer();
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(out);
        try {
            Files.createDirectories(dataFile(player.getUUID()).getParent());
            NbtIo.writeCompressed(out.buildResult(), dataFile(player.getUUID()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.level().removePlayerImmediately(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player.getUUID());
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " left the game"), false);
    }

    /**
     * Replaces a player (after death, alive false; or returning from the End, alive true) with a new
     * ServerPlayer at its respawn point or the world spawn, and fires ServerPlayerEvents.AFTER_RESPAWN.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean alive) {
        old.level().removePlayerImmediately(old);
        old.remove(Entity.RemovalReason.DISCARDED);
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getGameProfile());
        fresh.restoreFrom(old, alive);
        fresh.moveToSpawn();
        players.put(fresh.getUUID(), fresh);
        fresh.level().addNewPlayer(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, alive);
        return fresh;
    }

    private Path dataFile(UUID id) { return server.getWorldPath(new LevelResource("playerdata")).resolve(id + ".dat"); }

    /** Server shutdown: every online player leaves. */
    public void removeAll() {
        for (ServerPlayer p : getPlayers()) leave(p);
    }
}
