// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The client side of the game connection: the type argument of clientbound game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
