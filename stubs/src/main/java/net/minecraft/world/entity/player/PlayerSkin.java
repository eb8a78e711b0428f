// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's skin: body texture, optional cape and elytra textures, model type.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                         PlayerModelType model, boolean secure) {
}
