// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The client player's actions: each one first fires the Fabric callback on the client side (with the
// LocalPlayer and ClientLevel, as Fabric does), then is sent to the server player (its game mode or
// open menu), like the game's packets.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    private ServerPlayer server() {
        ServerPlayer sp = minecraft.serverPlayer();
        if (sp == null) throw new IllegalStateException("not connected");
        return sp;
    }

    public GameType getPlayerMode() { return server().gameMode(); }

    /** Survival and adventure show experience. */
    public boolean hasExperience() {
        GameType t = getPlayerMode();
        return t == GameType.SURVIVAL || t == GameType.ADVENTURE;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult r = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
        if (r != InteractionResult.PASS) return r;
        r = server().gameMode.useItemOn(hand, hit.getBlockPos(), hit.getDirection());
        minecraft.syncFromServer();
        return r;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult r = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        if (r != InteractionResult.PASS) return r;
        r = server().gameMode.useItem(hand);
        minecraft.syncFromServer();
        return r;
    }

    /**
     * Right-click on an entity the client sees: Fabric's UseEntityCallback on the client first; PASS or
     * SUCCESS sends the interaction to the server player (which fires the callback again there).
     */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        InteractionResult r = UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, target, new EntityHitResult(target));
        if (r != InteractionResult.PASS && r != InteractionResult.SUCCESS) return r;
        ServerPlayer sp = server();
        Entity onServer = sp.level().getEntity(target.getId());
        InteractionResult s = onServer == null ? InteractionResult.PASS : sp.gameMode.interact(onServer, hand);
        minecraft.syncFromServer();
        return r == InteractionResult.PASS ? s : r;
    }

    /** Left-click on a block: the server breaks it at once (the stand-in has no mining time). */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        InteractionResult r = AttackBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND, pos, face);
        if (r != InteractionResult.PASS) return false;
        boolean broken = server().gameMode.destroyBlock(pos);
        minecraft.syncFromServer();
        return broken;
    }

    /** Attacks an entity the client sees (a client player stands for its server player). */
    public void attack(Player player, Entity target) {
        InteractionResult r = AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
        if (r != InteractionResult.PASS) return;
        ServerPlayer sp = server();
        Entity onServer = sp.level().getEntity(target.getId());
        if (onServer != null) sp.gameMode.attack(onServer);
        minecraft.syncFromServer();
    }

    /** A click on a slot of the open menu (the container click packet); ignored when that menu is no longer open. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        ServerPlayer sp = server();
        if (sp.containerMenu.containerId != containerId) return;
        sp.containerMenu.clicked(slotId, button, clickType, sp);
        minecraft.syncFromServer();
    }

    /** A click on one of the open menu's buttons (enchanting options ...). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer sp = server();
        if (sp.containerMenu.containerId != containerId) return;
        sp.containerMenu.clickMenuButton(sp, buttonId);
        minecraft.syncFromServer();
    }
}
