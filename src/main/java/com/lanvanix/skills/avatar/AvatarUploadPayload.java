/*
 * A custom packet payload for one chunk of an avatar upload, with the same field layout as the
 * avatar data packet. The codec encodes meta as UTF-8, part and total as varints, and the data as
 * a length-prefixed byte array. It decodes them in the same order through the canonical
 * constructor. The identifier in TYPE tells this channel apart from the data channel.
 */
package com.lanvanix.skills.avatar;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One chunk of an avatar upload. The wire shape is a meta string, the chunk index, the
 * chunk count and the chunk bytes.
 */
public record AvatarUploadPayload(String meta, int part, int total, byte[] data)
        implements CustomPacketPayload {

    /** Bytes per chunk; the final chunk may be smaller. */
    public static final int CHUNK = 24_000;

    public static final Type<AvatarUploadPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ziellskills", "avatar_upload"));

    /**
     * Field order here is the wire order. Reordering the accessor pairs or the record components
     * changes the byte layout that both sides must share.
     */
    public static final StreamCodec<ByteBuf, AvatarUploadPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AvatarUploadPayload::meta,
            ByteBufCodecs.VAR_INT, AvatarUploadPayload::part,
            ByteBufCodecs.VAR_INT, AvatarUploadPayload::total,
            ByteBufCodecs.BYTE_ARRAY, AvatarUploadPayload::data,
            AvatarUploadPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
