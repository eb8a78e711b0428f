/*
 * Record carrying one chunk of a song, plus its packet type and codec. The codec has the same
 * layout as CdDataPayload: meta as UTF-8, part and total as var-ints, then the raw bytes, read
 * back in that order into the record constructor.
 */
package com.lanvanix.skills.music;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** klien → server: potongan bytes sebuah lagu. */
public record CdUploadPayload(String meta, int part, int total, byte[] data) implements CustomPacketPayload {
    /** ukuran potongan data (24000 byte). */
    public static final int CHUNK = 24_000;
    /**
     * Its id, ziellskills:cd_upload, is distinct from cd_data, so an upload chunk is never decoded
     * as a download chunk.
     */
    public static final Type<CdUploadPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ziellskills", "cd_upload"));
    /**
     * Changing the order or codec of any field changes the byte layout, and both ends must change
     * it together.
     */
    public static final StreamCodec<ByteBuf, CdUploadPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CdUploadPayload::meta,
            ByteBufCodecs.VAR_INT, CdUploadPayload::part,
            ByteBufCodecs.VAR_INT, CdUploadPayload::total,
            ByteBufCodecs.BYTE_ARRAY, CdUploadPayload::data,
            CdUploadPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
