// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Sends payloads to one connected player (the sender handed to JOIN listeners).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
