// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Tells one client that a block looks different (the server's level is not changed).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements Packet<Object> {
    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return blockState; }
}
