/*
 * Carries one client-to-server home action as a single UTF-8 string on the ziellskills:home_action
 * channel. HomeManager parses it as "kind:argument".
 */
package com.lanvanix.skills.homes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record HomeActionPayload(String action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HomeActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("ziellskills", "home_action"));
    /**
     * The wire form is just the string, with no length prefix or fields of its own.
     */
    public static final StreamCodec<ByteBuf, HomeActionPayload> CODEC =
            ByteBufCodecs.STRING_UTF8.map(HomeActionPayload::new, HomeActionPayload::action);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
