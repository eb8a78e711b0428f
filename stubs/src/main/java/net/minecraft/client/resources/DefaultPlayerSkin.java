// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The skin of a player with no custom skin, picked from the UUID (Steve, wide arms, or Alex, slim).
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    private static final PlayerSkin STEVE = create("entity/player/wide/steve", PlayerModelType.WIDE);
    private static final PlayerSkin ALEX = create("entity/player/slim/alex", PlayerModelType.SLIM);

    private static PlayerSkin create(String path, PlayerModelType model) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return new PlayerSkin(new ClientAsset.ResourceTexture(id, Identifier.withDefaultNamespace("textures/" + path + ".png")),
                null, null, model, true);
    }

    public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? STEVE : ALEX; }
}
