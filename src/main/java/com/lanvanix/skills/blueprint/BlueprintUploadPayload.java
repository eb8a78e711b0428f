/*
 * A custom packet payload carrying one chunk of a blueprint file upload, tagged with the file
 * name. CODEC encodes the name as UTF-8, part and total as varints, and the bytes as a
 * length-prefixed array. It decodes them in the same order into the canonical constructor. type()
 * returns TYPE, whose identifier routes the packet to this codec. At 24,000 bytes per chunk, a
 * 30,000-byte file travels as total = 2 chunks.
 */
package com.lanvanix.skills.blueprint;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One chunk of a blueprint file upload: the file name, the chunk index, the chunk
 * count and the chunk bytes.
 */
public record BlueprintUploadPayload(String name, int part, int total, byte[] data)
        implements CustomPacketPayload {

    /** Bytes per chunk; the final chunk may be smaller. */
    public static final int CHUNK = 24_000;

    /** Packet type for the chunk. */
    public static final Type<BlueprintUploadPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ziellskills", "blueprint_upload"));

    /** Wire codec: name, part, total, data. */
    public static final StreamCodec<ByteBuf, BlueprintUploadPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BlueprintUploadPayload::name,
            ByteBufCodecs.VAR_INT, BlueprintUploadPayload::part,
            ByteBufCodecs.VAR_INT, BlueprintUploadPayload::total,
            ByteBufCodecs.BYTE_ARRAY, BlueprintUploadPayload::data,
            BlueprintUploadPayload::new);

    /**
     * The networking layer reads this to pick the channel and the codec for encoding.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
