/*
 * Carries the leaderboard text to the client, along with a flag telling it whether to open the
 * ranks view. The codec writes the boolean and then the UTF-8 string, and reads them back in the
 * same order into the constructor.
 */
package com.lanvanix.skills.rank;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RankSyncPayload(boolean open, String data) implements CustomPacketPayload {
    public static final Type<RankSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ziellskills", "rank_sync"));

    public static final StreamCodec<ByteBuf, RankSyncPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RankSyncPayload::open,
            ByteBufCodecs.STRING_UTF8, RankSyncPayload::data,
            RankSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
