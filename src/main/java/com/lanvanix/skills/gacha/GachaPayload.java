/*
 * Carries a kind label and a JSON text together as one custom network payload identified by
 * ziellskills:gacha.
 */
package com.lanvanix.skills.gacha;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Gacha data: a {kind, json} pair. */
public record GachaPayload(String kind, String json) implements CustomPacketPayload {

    public static final Type<GachaPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ziellskills", "gacha"));

    /**
     * Writes kind before json and reads them back in the same order, both as UTF-8 strings; a new
     * field needs changes to both the record and this codec.
     */
    public static final StreamCodec<ByteBuf, GachaPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, GachaPayload::kind,
            ByteBufCodecs.STRING_UTF8, GachaPayload::json,
            GachaPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
