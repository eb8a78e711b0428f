// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Sets the subtitle shown under the next title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<Object> {}
