// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player as the client sees it (the local one or another). The stand-in client mirrors the
// server's player: sync() takes over its saved state, inventory, item in use, open menu, game mode and arm.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public abstract class AbstractClientPlayer extends Player {
    /** Progress to the next level, 0..1 (the server keeps whole levels only, so it stays 0). */
    public float experienceProgress;
    private GameType gameType = GameType.SURVIVAL;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public PlayerInfo getPlayerInfo() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }

    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }

    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    /** Takes over the server player's state, as the game's entity-data, inventory and effect packets do. */
    public void sync(ServerPlayer sp, ClientLevel level) {
        boolean mine = this instanceof LocalPlayer;
        if (mine) updateSwingTime();
        else { swinging = sp.swinging; swingTime = sp.swingTime; swingingArm = sp.swingingArm; }
        setLevel(level);
        setId(sp.getId());
        tickCount = sp.tickCount;
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, sp.registryAccess());
        sp.saveWithoutId(out);
        load(TagValueInput.create(ProblemReporter.DISCARDING, sp.registryAccess(), out.buildResult()));
        for (MobEffect e : BuiltInRegistries.MOB_EFFECT) {
            Holder<MobEffect> h = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(e);
            if (hasEffect(h) && !sp.hasEffect(h)) removeEffect(h);
        }
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++) getInventory().setItem(i, sp.getInventory().getItem(i).copy());
        getInventory().setSelectedSlot(sp.getInventory().getSelectedSlot());
        if (!sp.isUsingItem()) stopUsingItem();
        else if (!isUsingItem()) startUsingItem(sp.getUseItem() == sp.getOffhandItem() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        containerMenu = sp.containerMenu == sp.inventoryMenu ? inventoryMenu : sp.containerMenu;
        experienceLevel = sp.experienceLevel;
        setShiftKeyDown(sp.isShiftKeyDown());
        setMainArm(sp.getMainArm());
        setPose(sp.getPose());
        gameType = sp.gameMode();
        getAbilities().flying = sp.getAbilities().flying;
    }
}
