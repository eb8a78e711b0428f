/*
 * A custom packet payload that carries one chunk of a player's avatar data. CODEC writes the
 * fields in a fixed order: meta as a UTF-8 string, part and total as varints, then the
 * length-prefixed byte array. Decoding reads them back in that order into the canonical
 * constructor. type() hands the networking layer TYPE, whose identifier selects this codec.
 */
package com.lanvanix.skills.avatar;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One chunk of a player's avatar data. Same wire shape as {@link AvatarUploadPayload}:
 * a meta string, the chunk index, the chunk count and the chunk bytes.
 */
public record AvatarDataPayload(String meta, int part, int total, byte[] data)
        implements CustomPacketPayload {

    /** Bytes per chunk; the final chunk may be smaller. */
    public static final int CHUNK = 24_000;

    public static final Type<AvatarDataPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ziellskills", "avatar_data"));

    /**
     * At 24,000 bytes per chunk, a 50,000-byte blob needs total = 3 chunks of 24,000, 24,000 and
     * 2,000 bytes, carried with part values that index each piece.
     */
    public static final StreamCodec<ByteBuf, AvatarDataPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AvatarDataPayload::meta,
            ByteBufCodecs.VAR_INT, AvatarDataPayload::part,
            ByteBufCodecs.VAR_INT, AvatarDataPayload::total,
            ByteBufCodecs.BYTE_ARRAY, AvatarDataPayload::data,
            AvatarDataPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
