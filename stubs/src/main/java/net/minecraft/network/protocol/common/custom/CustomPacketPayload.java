// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A mod's own packet: its Type (an id) picks the StreamCodec registered for it.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
