/*
 * Wraps one action string as a custom network payload identified by ziellskills:gacha_action.
 */
package com.lanvanix.skills.gacha;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A gacha action, sent as a single string. */
public record GachaActionPayload(String action) implements CustomPacketPayload {

    public static final Type<GachaActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ziellskills", "gacha_action"));

    /**
     * The codec writes only the UTF-8 string and maps it to and from the record, so nothing else
     * travels with an action.
     */
    public static final StreamCodec<ByteBuf, GachaActionPayload> CODEC =
            ByteBufCodecs.STRING_UTF8.map(GachaActionPayload::new, GachaActionPayload::action);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
