// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A system (game) message for a player's client, in chat or over the hotbar (overlay).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {}
