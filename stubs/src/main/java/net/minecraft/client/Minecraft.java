// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The client, in the same JVM as the integrated server. connect/joined/disconnect tie it to one
// server player; tick() (once per server tick, and after each console input) runs queued tasks,
// fires START/END_CLIENT_TICK, mirrors the server player and its level (LocalPlayer, ClientLevel),
// opens/closes container screens with the server's menus, picks what the crosshair is on, handles
// the vanilla attack/use/inventory keys, then draws a frame of the open screen. Everything the client is shown goes through show(line).
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** Where the client's shown lines go besides {@link #shown}; a launcher prints them. */
    public static Consumer<String> OUT = line -> {};
    public final List<String> shown = new ArrayList<>();

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    /** What the crosshair is on (block, entity, or a miss), picked each tick. */
    public HitResult hitResult;

    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final PackRepository resourcePackRepository = new PackRepository();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private EntityRenderDispatcher entityRenderDispatcher;
    private MinecraftServer server;
    private UUID playerId;
    private ClientPacketListener connection;
    private ServerPlayer lastServerPlayer;
    private AbstractContainerMenu lastMenu;

    private Minecraft() {
        gui = new Gui(this);
        resourcePackRepository.addPack(new Pack("vanilla", Component.literal("Default"), true), true);
        options.updateResourcePacks(resourcePackRepository);
    }

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    /** The entity renderers (players only in the stand-in); created once, on first use. */
    public EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new EntityRenderDispatcher();
        return entityRenderDispatcher;
    }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public ClientPacketListener getConnection() { return connection; }
    /** The integrated server while playing (the stand-in client plays nothing else). */
    public MinecraftServer getSingleplayerServer() { return server; }
    /** The multiplayer server entry; null on the integrated server. */
    public ServerData getCurrentServer() { return null; }

    /** In singleplayer a pause screen (the pause menu, most mod screens) pauses the game. */
    public boolean isPaused() {
        Screen s = gui.screen();
        return server != null && s != null && s.isPauseScreen();
    }

    /** Runs the task on the client thread: queued, run at the start of the next tick (or input). */
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** Shows the client one line (chat, "[overlay] ..", "[sound] ..", "[screen] .."). */
    public void show(String line) {
        shown.add(line);
        OUT.accept(line);
    }

    // ------------------------------------------------------------------ connection

    /** The server player the client plays as, or null when not connected. */
    public ServerPlayer serverPlayer() {
        return server == null || playerId == null ? null : server.getPlayerList().getPlayer(playerId);
    }

    /**
     * Connects to the server as the player named name, before it joins: from now on the server sees
     * the mod on this player's client and payloads for it reach the client's receivers.
     */
    public void connect(MinecraftServer server, String name) {
        disconnect();
        this.server = server;
        this.playerId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.connection = new ClientPacketListener(server);
        this.gameMode = new MultiPlayerGameMode(this);
        UUID id = playerId;
        ServerPlayNetworking.MODDED_CLIENT = p -> p.getUUID().equals(id);
        ServerPlayNetworking.CLIENT_RECEIVES = ClientPlayNetworking::hasReceiver;
        ServerPlayNetworking.CLIENTBOUND = (p, payload) -> {
            if (!p.getUUID().equals(id)) return;
            if (player == null) execute(() -> ClientPlayNetworking.deliver(payload));
            else ClientPlayNetworking.deliver(payload);
        };
        ClientPacketListener conn = connection;
        ServerGamePacketListenerImpl.CLIENT = (p, packet) -> {
            if (!p.getUUID().equals(id) || !(packet instanceof ClientboundSystemChatPacket chat)) return;
            if (player == null) execute(() -> conn.handleSystemChat(chat));
            else conn.handleSystemChat(chat);
        };
    }

    /** The player has joined: the client's world appears, JOIN fires, then the payloads that came meanwhile. */
    public void joined() {
        syncFromServer();
        if (player == null) return;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, this);
        runTasks();
    }

    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        soundManager.stop();
        gui.setScreen(null);
        ServerPlayNetworking.MODDED_CLIENT = p -> false;
        ServerPlayNetworking.CLIENTBOUND = (p, payload) -> {};
        ServerGamePacketListenerImpl.CLIENT = (p, packet) -> {};
        player = null;
        level = null;
        gameMode = null;
        hitResult = null;
        connection = null;
        server = null;
        playerId = null;
        lastServerPlayer = null;
        lastMenu = null;
        tasks.clear();
    }

    // ------------------------------------------------------------------ tick

    public void tick() {
        runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        syncFromServer();
        gui.tick();
        if (player != null) {
            pick();
            if (gui.screen() == null) handleKeybinds();
        }
        soundManager.tick(isPaused());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        syncFromServer();   // the server answered this tick's requests at once (e.g. opened a menu)
        keyboardHandler.releaseHeld();
        mouseHandler.releaseHeld();
        gui.frame(mouseHandler.xpos(), mouseHandler.ypos());
    }

    /** Mirrors the server side: tab list, level, player; opens or closes the screen of the server's menu. */
    public void syncFromServer() {
        if (connection == null) return;
        ServerPlayer sp = serverPlayer();
        if (sp == null) {
            if (lastServerPlayer != null) disconnect();
            return;
        }
        connection.refresh();
        if (level == null || level.source() != sp.level()) level = new ClientLevel(this, sp.level());
        if (player == null || lastServerPlayer != sp) player = new LocalPlayer(this, level, sp.getGameProfile());
        if (lastServerPlayer != sp) lastMenu = sp.containerMenu;
        lastServerPlayer = sp;
        player.sync(sp, level);
        level.refresh(player, sp);
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu != lastMenu) {
            lastMenu = menu;
            if (menu != sp.inventoryMenu) gui.setScreen(screenFor(menu, menuTitle(sp)));
            else if (gui.screen() instanceof AbstractContainerScreen<?> cs && !(cs instanceof InventoryScreen)) gui.setScreen(null);
        }
    }

    /** The title the server opened its menu with (its last "[menu] Title" line). */
    private static Component menuTitle(ServerPlayer sp) {
        for (int i = sp.received.size() - 1; i >= 0; i--)
            if (sp.received.get(i).startsWith("[menu] ")) return Component.literal(sp.received.get(i).substring(7));
        return Component.empty();
    }

    private Screen screenFor(AbstractContainerMenu menu, Component title) {
        if (menu instanceof CraftingMenu m) return new CraftingScreen(m, player.getInventory(), title);
        if (menu instanceof ChestMenu m) return new ContainerScreen(m, player.getInventory(), title);
        return new ShulkerBoxScreen(menu, player.getInventory(), title);
    }

    /** The vanilla keys while no screen is open: inventory, attack (left button), use (right button: the entity, else the block or item). */
    private void handleKeybinds() {
        while (options.keyInventory.consumeClick()) {
            if (gui.screen() == null) gui.setScreen(new InventoryScreen(player));
        }
        while (options.keyAttack.consumeClick()) {
            if (hitResult instanceof EntityHitResult e) gameMode.attack(player, e.getEntity());
            else if (hitResult instanceof BlockHitResult b) gameMode.startDestroyBlock(b.getBlockPos(), b.getDirection());
            player.swing(InteractionHand.MAIN_HAND);
        }
        while (options.keyUse.consumeClick()) {
            if (player == null) break;
            if (hitResult instanceof EntityHitResult e && gameMode.interact(player, e.getEntity(), InteractionHand.MAIN_HAND).consumesAction()) continue;
            if (hitResult instanceof BlockHitResult b) gameMode.useItemOn(player, InteractionHand.MAIN_HAND, b);
            else gameMode.useItem(player, InteractionHand.MAIN_HAND);
        }
    }

    /** What the crosshair is on: the first entity (within 3 blocks) or block (within 4.5) along the view. */
    private void pick() {
        Vec3 eye = player.getEyePosition(), dir = player.getViewVector(1f);
        BlockPos prev = BlockPos.containing(eye);
        for (double t = 0; t <= 4.5; t += 0.05) {
            Vec3 at = eye.add(dir.scale(t));
            if (t <= 3.0) {
                for (Entity e : level.entitiesForRendering()) {
                    if (e != player && e.getBoundingBox().contains(at)) {
                        hitResult = new EntityHitResult(e, at);
                        return;
                    }
                }
            }
            BlockPos pos = BlockPos.containing(at);
            if (!level.getBlockState(pos).isAir() && level.getBlockState(pos).getFluidState().isEmpty()) {
                hitResult = new BlockHitResult(at, face(pos, prev), pos, false);
                return;
            }
            prev = pos;
        }
        Vec3 end = eye.add(dir.scale(4.5));
        hitResult = new HitResult(end) {
            @Override public Type getType() { return Type.MISS; }
        };
    }

    private static Direction face(BlockPos pos, BlockPos from) {
        int dx = Integer.signum(from.getX() - pos.getX()), dy = Integer.signum(from.getY() - pos.getY()), dz = Integer.signum(from.getZ() - pos.getZ());
        for (Direction d : Direction.values())
            if (d.getStepX() == dx && d.getStepY() == dy && d.getStepZ() == dz) return d;
        return dy >= 0 ? Direction.UP : Direction.DOWN;
    }
}
