/*
 * Record carrying one chunk of a song, together with the packet type id and the codec that turns
 * it into bytes. The codec writes meta as UTF-8, part and total as var-ints, then the byte array,
 * and decodes in that same order into the constructor.
 */
package com.lanvanix.skills.music;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** server → klien: potongan bytes sebuah lagu. */
public record CdDataPayload(String meta, int part, int total, byte[] data) implements CustomPacketPayload {
    /** ukuran potongan data (24000 byte). */
    public static final int CHUNK = 24_000;
    /**
     * Its id, ziellskills:cd_data, differs from cd_upload, so the two directions are told apart on
     * the wire.
     */
    public static final Type<CdDataPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ziellskills", "cd_data"));
    /**
     * The field order here fixes the byte layout, so both sides must use this codec for a chunk to
     * decode.
     */
    public static final StreamCodec<ByteBuf, CdDataPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CdDataPayload::meta,
            ByteBufCodecs.VAR_INT, CdDataPayload::part,
            ByteBufCodecs.VAR_INT, CdDataPayload::total,
            ByteBufCodecs.BYTE_ARRAY, CdDataPayload::data,
            CdDataPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
