// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The client's own player: mirrors its server player (see AbstractClientPlayer.sync); its chat and
// overlay lines are shown by the client; closing a container tells the server and closes the screen.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PlayerRideableJumping;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private PermissionSet permissions = LevelBasedPermissionSet.ALL;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    @Override
    public void sync(ServerPlayer sp, ClientLevel level) {
        super.sync(sp, level);
        permissions = sp.permissions();
    }

    /** The permission level the server announced for this player. */
    public PermissionSet permissions() { return permissions; }

    /** A chat line shown to this client only. */
    public void sendSystemMessage(Component message) { minecraft.show(message.getString()); }

    public void sendOverlayMessage(Component message) { minecraft.show("[overlay] " + message.getString()); }

    public PlayerRideableJumping jumpableVehicle() {
        Entity v = getVehicle();
        return v instanceof PlayerRideableJumping j && j.canJump() ? j : null;
    }

    /** Swings here and tells the server (the swing packet), so others see it too. */
    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        ServerPlayer sp = minecraft.serverPlayer();
        if (sp != null) sp.swing(hand);
    }

    /** Tells the server the menu closed, then goes back to the inventory and closes the screen. */
    @Override
    public void closeContainer() {
        ServerPlayer sp = minecraft.serverPlayer();
        if (sp != null) sp.closeContainer();
        super.closeContainer();
        minecraft.gui.setScreen(null);
    }
}
