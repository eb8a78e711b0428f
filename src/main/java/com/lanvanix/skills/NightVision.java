/*
 * Keeps a per-player on/off flag and, while it is on, has the server re-apply vanilla Night Vision
 * once a second. The flag lives in a Fabric attachment, so it is saved with the player and kept
 * through death. toggle flips the flag and strips the effect when switching off, while the tick
 * handler registered by init does the re-applying. init must run once so that both the commands
 * and the tick handler exist.
 */
package com.lanvanix.skills;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/** /nightvision (or /nv): a per-player toggle that keeps the vanilla Night Vision effect topped up. */
public final class NightVision {
    private NightVision() {}

    /**
     * Players who never toggled read false. persistent(Codec.BOOL) saves the value with the
     * player, and copyOnDeath carries it over to the respawned player.
     */
    public static final AttachmentType<Boolean> ENABLED = AttachmentRegistry.create(
        Identifier.fromNamespaceAndPath("ziellskills", "night_vision"),
        builder -> builder.initializer(() -> Boolean.FALSE).persistent(Codec.BOOL).copyOnDeath());

    /**
     * Looks the effect up by its vanilla id on every call. It returns null if the registry has no
     * such entry, and both callers then skip their effect work.
     */
    private static Holder<MobEffect> effect() {
        return BuiltInRegistries.MOB_EFFECT.get(Identifier.fromNamespaceAndPath("minecraft", "night_vision"))
            .<Holder<MobEffect>>map(h -> h)
            .orElse(null);
    }

    public static void init() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Both literals run the same toggle. getPlayerOrException makes the command fail for
            // sources that are not players, such as the console.
            dispatcher.register(Commands.literal("nightvision").executes(ctx -> {
                toggle(ctx.getSource().getPlayerOrException());
                return 1;
            }));
            dispatcher.register(Commands.literal("nv").executes(ctx -> {
                toggle(ctx.getSource().getPlayerOrException());
                return 1;
            }));
        });

        // Re-apply a 20s ambient effect without particles every 20 ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // With a 400-tick duration refreshed every 20 ticks, the remaining time never drops
            // below about 380 ticks, so the effect does not run out between passes.
            if (server.getTickCount() % 20 != 0) return;
            Holder<MobEffect> nv = effect();
            if (nv == null) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // Dead players are skipped, but their flag is kept, so the effect returns on a
                // pass after respawn.
                if (isOn(p) && p.isAlive()) {
                    // Amplifier 0 is level I. ambient true and visible false keep particles from
                    // showing.
                    p.addEffect(new MobEffectInstance(nv, 400, 0, true, false));
                }
            }
        });
    }

    public static boolean isOn(ServerPlayer player) {
        // getAttached can yield null when no value has been stored, so null counts as off.
        Boolean on = player.getAttached(ENABLED);
        return on != null && on;
    }

    public static void toggle(ServerPlayer player) {
        boolean now = !isOn(player);
        player.setAttached(ENABLED, now);
        Holder<MobEffect> nv = effect();
        // Only switching off acts at once. Switching on waits for the next tick pass, up to 20
        // ticks later.
        if (!now && nv != null) {
            player.removeEffect(nv);
        }
        player.sendOverlayMessage(Component.literal(now ? "☀ Night vision ON" : "☾ Night vision OFF")
            .withStyle(now ? net.minecraft.ChatFormatting.YELLOW : net.minecraft.ChatFormatting.GRAY));
    }
}
