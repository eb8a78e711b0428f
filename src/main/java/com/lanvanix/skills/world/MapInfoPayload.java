/*
 * Carries the overworld seed and a newline-separated, pipe-delimited list of player positions to
 * clients. TYPE's identifier names the channel. CODEC writes the seed as a variable-length long
 * and then the list as a UTF-8 string.
 */
package com.lanvanix.skills.world;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → each player: the overworld seed + every player's live position (~1s). */
public record MapInfoPayload(long seed, String players) implements CustomPacketPayload {
    public static final Type<MapInfoPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ziellskills", "map_info"));

    /**
     * The field order here is the wire order, so any reader of this channel must decode in the
     * same sequence.
     */
    public static final StreamCodec<ByteBuf, MapInfoPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, MapInfoPayload::seed,
            ByteBufCodecs.STRING_UTF8, MapInfoPayload::players,
            MapInfoPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
