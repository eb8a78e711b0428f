// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Shows a title on the client's screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<Object> {}
