// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The server-side player. Everything it is shown goes through receive(line): chat text,
// "[overlay] ..", "[title] ..", "[subtitle] ..", "[sound] ns:path", "[menu] Title", "[payload] ns:path".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.impl.attachment.AttachmentStore;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.scores.PlayerTeam;

public class ServerPlayer extends Player {
    /** Where shown lines go besides {@link #received}; a launcher prints "[to NAME] line". */
    public static BiConsumer<ServerPlayer, String> OUT = (p, line) -> {};

    public final List<String> received = new ArrayList<>();
    public final ServerGamePacketListenerImpl connection;
    /** The player's world actions (break, use, attack) with the events the game fires for them. */
    public final ServerPlayerGameMode gameMode;
    private final MinecraftServer server;
    private GameType gameType = GameType.SURVIVAL;
    private final ServerStatsCounter stats;
    private final PlayerAdvancements advancements;
    private RespawnConfig respawnConfig;
    private int containerCounter;
    private long lastActionTime = System.currentTimeMillis();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.gameMode = new ServerPlayerGameMode(this);
        this.stats = server.getPlayerList().getPlayerStats(this);
        this.advancements = server.getPlayerList().getPlayerAdvancements(this);
    }

    /** Shows the player one line. */
    public void receive(String line) {
        received.add(line);
        OUT.accept(this, line);
    }

    public MinecraftServer getServer() { return server; }

    /** The connection calls this for each action the player takes; the idle kick reads it. */
    public void resetLastActionTime() { lastActionTime = System.currentTimeMillis(); }

    public long getLastActionTime() { return lastActionTime; }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public void sendSystemMessage(Component message) { connection.send(new ClientboundSystemChatPacket(message, false)); }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message); else sendSystemMessage(message);
    }

    public void sendOverlayMessage(Component message) { connection.send(new ClientboundSystemChatPacket(message, true)); }

    public GameType gameMode() { return gameType; }

    /** False when the player already was in that mode. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameType) return false;
        gameType = mode;
        return true;
    }

    @Override
    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    public PermissionSet permissions() {
        return server.getPlayerList().isOp(getGameProfile()) ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    public PlayerTeam getTeam() { return server.getScoreboard().getPlayersTeam(getScoreboardName()); }

    public ServerStatsCounter getStats() { return stats; }

    @Override
    public void awardStat(Stat<?> stat, int amount) { stats.increment(this, stat, amount); }

    public PlayerAdvancements getAdvancements() { return advancements; }

    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    /** Creates the menu through the provider, makes it the open one (the sneak key is let go) and shows "[menu] Title". */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        setShiftKeyDown(false);   // the client's screen opens and lets go of every held key
        receive("[menu] " + provider.getDisplayName().getString());
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu (its removed() runs, for the inventory too: the cursor stack goes back) and goes back to the inventory view. */
    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /**
     * Moves the player (to another level if needed, staying the same object: it leaves the old level and
     * joins the new one, and the changed_dimension advancement trigger fires); each Relative in the
     * set makes that coordinate or angle an offset from the current one. Always succeeds.
     */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean setCamera) {
        if (relatives.contains(Relative.X)) x += getX();
        if (relatives.contains(Relative.Y)) y += getY();
        if (relatives.contains(Relative.Z)) z += getZ();
        if (relatives.contains(Relative.Y_ROT)) yRot += getYRot();
        if (relatives.contains(Relative.X_ROT)) xRot += getXRot();
        stopRiding();
        if (level != level()) {
            level().removePlayerImmediately(this);
            setLevel(level);
            setPos(x, y, z);
            level.addNewPlayer(this);
            server.getAdvancements().changedDimension(this, level.dimension());
        } else {
            setPos(x, y, z);
        }
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }

    /** Puts the player (not yet in any level) at its respawn point, or else at the overworld spawn. */
    public void moveToSpawn() {
        LevelData.RespawnData at = respawnConfig != null ? respawnConfig.respawnData() : server.overworld().getRespawnData();
        ServerLevel level = server.getLevel(at.dimension());
        if (level == null) { level = server.overworld(); at = level.getRespawnData(); }
        setLevel(level);
        BlockPos pos = at.pos();
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        setYRot(at.yaw());
        setXRot(at.pitch());
    }

    /**
     * Takes over what survives a respawn from the old player: ender chest, game mode, respawn point,
     * experience level and attachments (after death only copyOnDeath ones); when still alive (leaving the End) also inventory, hunger and health.
     * Stats and advancements are kept by the player list per UUID.
     */
    public void restoreFrom(ServerPlayer old, boolean alive) {
        AttachmentStore.transfer(old, this, !alive);
        gameType = old.gameType;
        respawnConfig = old.respawnConfig;
        experienceLevel = old.experienceLevel;
        for (int i = 0; i < old.getEnderChestInventory().getContainerSize(); i++)
            getEnderChestInventory().setItem(i, old.getEnderChestInventory().getItem(i));
        if (alive) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++)
                getInventory().setItem(i, old.getInventory().getItem(i));
            getInventory().setSelectedSlot(old.getInventory().getSelectedSlot());
            foodData = old.getFoodData();
            setHealth(old.getHealth());
        }
    }

    /**
     * Death: everyone is told ("NAME died" / "NAME was slain by KILLER"), the inventory drops as item
     * entities, then the living-entity death runs. The player stays dead until PlayerList.respawn.
     */
    @Override
    public void die(DamageSource source) {
        if (isRemoved()) return;
        Entity killer = source.getEntity();
        String name = getGameProfile().name();
        server.getPlayerList().broadcastSystemMessage(Component.literal(killer != null && killer != this
                ? name + " was slain by " + killer.getName().getString() : name + " died"), false);
        Inventory inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.removeItemNoUpdate(i);
            if (!stack.isEmpty()) level().addFreshEntity(new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack));
        }
        super.die(source);
    }

    /** One tick of play time and hunger, a sneaking passenger gets off (as the game does on the shift input), then the living-entity tick. */
    @Override
    public void tick() {
        awardStat(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        foodData.tick();
        if (isPassenger() && isShiftKeyDown()) { stopRiding(); setShiftKeyDown(false); }
        super.tick();
    }

    /** Saved with the player besides the entity data: its dimension (PlayerList.join reads it) and game mode. */
    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("Dimension", level().dimension().identifier().toString());
        out.putInt("playerGameType", gameType.getId());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        gameType = GameType.byId(in.getIntOr("playerGameType", gameType.getId()));
    }

    /** Where the player respawns after death instead of the world spawn (a bed, for example). */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
