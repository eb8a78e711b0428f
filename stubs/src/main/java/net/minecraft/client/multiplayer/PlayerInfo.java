// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A tab-list entry the client knows about another (or its own) player: profile, game mode, skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    public GameType getGameMode() { return gameMode; }
    void setGameMode(GameType mode) { this.gameMode = mode; }

    /** No skin server exists, so every profile wears its default skin. */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.id()); }
}
