// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Something the server sends a client (clientbound game packets implement Packet<ClientGamePacketListener>);
// ServerGamePacketListenerImpl.send turns it into a shown line.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
