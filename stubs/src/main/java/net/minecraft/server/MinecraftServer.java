// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The server: three levels, players, commands, scoreboard, advancements and a task queue; it reads
// player-idle-timeout (minutes, 0 = off) from gameDir/server.properties.
// A launcher builds it after the mod's onInitialize (commands register on construction), calls
// start(), then tickServer(() -> true) 20 times a second, then stopServer().
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path gameDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard;
    private final ServerAdvancementManager advancements;
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean stopped;
    private int playerIdleTimeout;

    public MinecraftServer(Path gameDir) {
        Bootstrap.bootStrap();
        this.gameDir = gameDir;
        levels.put(Level.OVERWORLD, new ServerLevel(Level.OVERWORLD, this));
        levels.put(Level.NETHER, new ServerLevel(Level.NETHER, this));
        levels.put(Level.END, new ServerLevel(Level.END, this));
        this.playerList = new PlayerList(this);
        this.scoreboard = new ServerScoreboard(this);
        this.advancements = new ServerAdvancementManager();
        this.commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(registryAccess()));
        Properties settings = new Properties();
        try (Reader r = Files.newBufferedReader(gameDir.resolve("server.properties"))) {
            settings.load(r);
        } catch (IOException e) {
            // no settings file: the defaults
        }
        this.playerIdleTimeout = Integer.parseInt(settings.getProperty("player-idle-timeout", "0").trim());
    }

    /** Fires SERVER_STARTING and SERVER_STARTED; the levels, commands and player list already exist. */
    public void start() {
        serverThread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One game tick: queued tasks, START_SERVER_TICK, each level's START_WORLD_TICK / tick / END_WORLD_TICK, each player's connection, END_SERVER_TICK. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values()) {
            ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(level);
            level.tick(hasTimeLeft);
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
        }
        for (ServerPlayer p : playerList.getPlayers()) p.connection.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Fires SERVER_STOPPING, logs every player out, then SERVER_STOPPED. */
    public void stopServer() {
        if (stopped) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.removeAll();
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public int getTickCount() { return tickCount; }

    /** Minutes a player may do nothing before the idle kick; 0 = never. */
    public int getPlayerIdleTimeout() { return playerIdleTimeout; }

    public void setPlayerIdleTimeout(int minutes) { playerIdleTimeout = minutes; }

    /** Runs now on the server thread, otherwise before the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run(); else tasks.add(task);
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerScoreboard getScoreboard() { return scoreboard; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public Commands getCommands() { return commands; }

    public RegistryAccess registryAccess() { return RegistryAccess.get(); }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    /** Where the server console's lines go (the launcher prints them). */
    public static java.util.function.Consumer<String> CONSOLE = System.out::println;

    public void sendSystemMessage(net.minecraft.network.chat.Component message) { CONSOLE.accept(message.getString()); }

    /** The world's saved settings: its name is the world folder's name ("world"). */
    public net.minecraft.world.level.storage.WorldData getWorldData() { return () -> "world"; }

    /** gameDir/world/<resource> */
    public Path getWorldPath(LevelResource resource) {
        return gameDir.resolve("world").resolve(resource.getId()).normalize();
    }
}
