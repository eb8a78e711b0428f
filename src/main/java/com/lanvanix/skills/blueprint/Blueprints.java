/*
 * The server side of the "Blueprints (OP)" upload: registers BlueprintUploadPayload, reassembles an
 * op's 24,000-byte chunks in order, saves the file under a safe name in the world folder, loads it
 * with BlueprintFile and shows it as a Ghost preview at the player's position. A player's ghost is
 * cleared when they leave.
 */
package com.lanvanix.skills.blueprint;

import com.lanvanix.skills.LanvanixSkills;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/** Blueprint uploads from ops, ending in a ghost preview. */
public final class Blueprints {
    private Blueprints() {}

    /** Most placements one blueprint may hold. */
    static final int MAX_BLOCKS = 500_000;

    private static final class Upload { String name; int total; int next; ByteArrayOutputStream buf = new ByteArrayOutputStream(); }
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    public static void init() {
        PayloadTypeRegistry.serverboundPlay().register(BlueprintUploadPayload.TYPE, BlueprintUploadPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(BlueprintUploadPayload.TYPE,
                (payload, context) -> receive(context.player(), payload));
        Ghost.init();
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UPLOADS.remove(handler.getPlayer().getUUID());
            Ghost.clear(handler.getPlayer().getUUID(), null);
        });
    }

    private static void receive(ServerPlayer p, BlueprintUploadPayload pl) {
        if (!p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            say(p, "✖ Only operators can upload blueprints.", ChatFormatting.RED);
            return;
        }
        if (pl.part() == 0) {
            String name = safeName(pl.name());
            if (name == null) { say(p, "✖ A blueprint must be a .litematic, .schem or .nbt file.", ChatFormatting.RED); return; }
            Upload u = new Upload(); u.name = name; u.total = pl.total();
            UPLOADS.put(p.getUUID(), u);
        }
        Upload u = UPLOADS.get(p.getUUID());
        if (u == null) return;
        // Chunks must arrive in order with an unchanged total; anything else cancels the upload.
        if (pl.part() != u.next || pl.total() != u.total || pl.data().length > BlueprintUploadPayload.CHUNK) {
            UPLOADS.remove(p.getUUID());
            say(p, "✖ Upload broke off, please try again.", ChatFormatting.RED);
            return;
        }
        u.buf.writeBytes(pl.data());
        if (++u.next < u.total) return;
        UPLOADS.remove(p.getUUID());
        try {
            Path dir = p.level().getServer().getWorldPath(LevelResource.ROOT).resolve("ziellskills").resolve("blueprints");
            Files.createDirectories(dir);
            Path file = dir.resolve(u.name);
            Files.write(file, u.buf.toByteArray());
            BlueprintFile bp = BlueprintFile.load(file, MAX_BLOCKS);
            say(p, "⬚ " + bp.name + ": " + bp.sizeX + "×" + bp.sizeY + "×" + bp.sizeZ + ", " + bp.blocks.size() + " blocks",
                    ChatFormatting.AQUA);
            BlockPos at = p.blockPosition();
            List<BlockPos> positions = new ArrayList<>(bp.blocks.size());
            List<BlockState> states = new ArrayList<>(bp.blocks.size());
            for (BlueprintFile.Entry e : bp.blocks) {
                positions.add(at.offset(e.x(), e.y(), e.z()));
                states.add(e.state());
            }
            Ghost.show(p.getUUID(), p.level(), positions, states);
        } catch (Exception ex) {
            // As with avatar uploads, any other failure gets a plain message instead of none.
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: blueprint upload failed", ex);
            say(p, "✖ " + (ex instanceof IOException ? ex.getMessage() : "the server could not read that file"), ChatFormatting.RED);
        }
    }

    /** The file name without folders, with only safe characters, or null without a known extension. */
    private static String safeName(String raw) {
        String n = raw.substring(Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\')) + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String low = n.toLowerCase(Locale.ROOT);
        if (n.startsWith(".") || !(low.endsWith(".litematic") || low.endsWith(".schem") || low.endsWith(".nbt"))) return null;
        return n;
    }

    private static void say(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal(text).withStyle(color));
    }
}
