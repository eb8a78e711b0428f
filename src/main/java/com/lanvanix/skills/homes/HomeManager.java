/*
 * Keeps up to ten named homes per player in a persistent attachment map that is copied on death,
 * and lets players change them through chat commands or a client payload. After every change, and
 * on join and respawn, sync sends the whole list to the client. Teleports check an in-memory
 * per-player cooldown, load the target dimension's level, and play effects at both ends. Every
 * write copies the stored map, modifies the copy, and attaches it back. init must run once before
 * players connect, because it registers both payload types and the handlers.
 */
package com.lanvanix.skills.homes;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.serialization.Codec;
import com.lanvanix.skills.NightVision;
import com.lanvanix.skills.bag.BagManager;
import com.lanvanix.skills.menu.ServerMenus;
import com.lanvanix.skills.rank.NameIcons;
import com.lanvanix.skills.rank.RankManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Player-set homes on an {@link AttachmentType}: persisted with the player, carried
 * across death, and cross-dimension aware. Teleports have a cooldown; both sides get
 * a particle burst and a sound.
 */
public final class HomeManager {
    private HomeManager() {
    }

    /**
     * Enforced only in setHome, and only for new names. Moving an existing home is allowed even at
     * the cap.
     */
    public static final int MAX_HOMES = 10;
    /**
     * validName's pattern spells out the same 16 on its own, so both must change together.
     */
    public static final int MAX_NAME = 16;
    /** Gap between teleports, in ms (10 min). */
    private static final long COOLDOWN_MS = 600_000L;

    /**
     * The persistent codec stores name to GlobalPos. copyOnDeath carries the homes to the
     * respawned player. getAttached can still return null, which getHomes handles.
     */
    public static final AttachmentType<Map<String, GlobalPos>> HOMES = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ziellskills", "homes"),
            builder -> builder.initializer(HashMap::new)
                    .persistent(Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC))
                    .copyOnDeath());

    /** player -> last teleport time (epoch ms), for the cooldown. Runtime only. */
    private static final Map<UUID, Long> LAST_TELEPORT = new HashMap<>();

    public static void init() {
        // Payload types must be registered before the receiver and sync can use them.
        PayloadTypeRegistry.clientboundPlay().register(HomesSyncPayload.TYPE, HomesSyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HomeActionPayload.TYPE, HomeActionPayload.CODEC);
        // Client actions arrive as "kind:argument".
        ServerPlayNetworking.registerGlobalReceiver(HomeActionPayload.TYPE, (payload, context) -> {
            String action = payload.action();
            // A null action or one over 64 characters is dropped silently, which bounds all
            // parsing below.
            if (action == null || action.length() > 64) {
                return;
            }
            // The split happens at the first colon, so "tpw:10,64,-3" gives kind "tpw" and name
            // "10,64,-3". Kinds that take no argument, such as "bag", still need the colon.
            int colon = action.indexOf(':');
            if (colon < 0) {
                return;
            }
            String kind = action.substring(0, colon);
            String name = action.substring(colon + 1);
            ServerPlayer player = context.player();
            // The bag, nv and rank kinds ignore the argument. Unknown kinds fall to the empty
            // default and do nothing.
            switch (kind) {
                case "tp" -> teleport(player, name);
                case "set" -> setHome(player, name);
                case "del" -> deleteHome(player, name);
                case "bag" -> BagManager.open(player);
                case "nv" -> NightVision.toggle(player);
                case "rank" -> RankManager.sendBoard(player, true);
                case "icon" -> NameIcons.set(player, name);
                case "tpw" -> adminTeleport(player, name);
                default -> {
                }
            }
        });
        ServerPlayerEvents.JOIN.register(HomeManager::sync);
        // The respawned entity is a new object, so the client view is refreshed from it rather
        // than from the old one.
        ServerPlayerEvents.AFTER_RESPAWN.register((old, fresh, alive) -> sync(fresh));

        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> {
            dispatcher.register(Commands.literal("sethome")
                    .then(Commands.argument("name", StringArgumentType.word())
                            .executes(ctx -> setHome(player(ctx), StringArgumentType.getString(ctx, "name")) ? 1 : 0)));
            dispatcher.register(Commands.literal("home")
                    .executes(ctx -> {
                        ServerPlayer p = player(ctx);
                        Map<String, GlobalPos> homes = getHomes(p);
                        // With exactly one home, the player goes there. Otherwise a home named
                        // "home" is used, and failing that the list is shown. So {base} goes to
                        // base, {base, home} goes to home, and {a, b} lists both.
                        if (homes.size() == 1) {
                            return teleport(p, homes.keySet().iterator().next()) ? 1 : 0;
                        }
                        if (homes.containsKey("home")) {
                            return teleport(p, "home") ? 1 : 0;
                        }
                        listHomes(p);
                        return 1;
                    })
                    .then(Commands.argument("name", StringArgumentType.word())
                            .suggests(HOME_NAMES)
                            .executes(ctx -> teleport(player(ctx), StringArgumentType.getString(ctx, "name")) ? 1 : 0)));
            dispatcher.register(Commands.literal("delhome")
                    .then(Commands.argument("name", StringArgumentType.word())
                            .suggests(HOME_NAMES)
                            .executes(ctx -> deleteHome(player(ctx), StringArgumentType.getString(ctx, "name")) ? 1 : 0)));
            dispatcher.register(Commands.literal("homes")
                    .executes(ctx -> {
                        // Opens the menu without any check on the home count.
                        ServerMenus.openHomes(player(ctx));
                        return 1;
                    }));
        });
    }

    public static final SuggestionProvider<CommandSourceStack> HOME_NAMES = (ctx, builder) -> {
        try {
            // Non-player sources make getPlayerOrException throw. The catch turns that into an
            // empty suggestion list.
            ServerPlayer sp = ctx.getSource().getPlayerOrException();
            for (String n : getHomes(sp).keySet()) {
                builder.suggest(n);
            }
        } catch (Exception ignored) {
        }
        return builder.buildFuture();
    };

    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    public static Map<String, GlobalPos> getHomes(ServerPlayer player) {
        // Returns the attached map itself, or an immutable empty map. Callers must copy it before
        // changing it, as setHome and deleteHome do.
        Map<String, GlobalPos> data = player.getAttached(HOMES);
        return data == null ? Map.of() : data;
    }

    private static String clean(String name) {
        // " Base " becomes "base". Null becomes "", which validName rejects and which matches no
        // home.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean validName(String name) {
        // Runs after clean, so uppercase input passes once it has been lowercased. An empty name
        // fails the {1,16} bound.
        return name.matches("[a-z0-9_-]{1,16}");
    }

    /** Friendly dimension label for UI. */
    public static String dimensionName(String dimensionId) {
        // The three vanilla ids get fixed labels. Any other id loses its namespace, so
        // "mymod:skylands" becomes "skylands", and an id with no colon is returned unchanged.
        return switch (dimensionId) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "The End";
            default -> dimensionId.contains(":") ? dimensionId.substring(dimensionId.indexOf(':') + 1) : dimensionId;
        };
    }

    public static boolean setHome(ServerPlayer player, String rawName) {
        String name = clean(rawName);
        if (!validName(name)) {
            error(player, "Home names use letters, numbers, - or _ (max 16).");
            return false;
        }
        Map<String, GlobalPos> homes = new HashMap<>(getHomes(player));
        // When a name already exists, replacing skips the cap check. A player with ten homes can
        // still re-run /sethome base to move base.
        boolean replacing = homes.containsKey(name);
        if (!replacing && homes.size() >= MAX_HOMES) {
            error(player, "You already have " + MAX_HOMES + " homes. Delete one first with /delhome <name>.");
            return false;
        }
        BlockPos pos = player.blockPosition();
        // The home records the player's block position in the dimension the player currently
        // occupies.
        homes.put(name, GlobalPos.of(player.level().dimension(), pos));
        // The new map replaces the old one before sync runs, so the client receives the updated
        // list.
        player.setAttached(HOMES, homes);
        sync(player);
        player.sendSystemMessage(Component.literal("⌂ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(replacing ? "Moved home " : "Saved home ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(name).withStyle(ChatFormatting.AQUA))
                .append(Component.literal("  (go back with /home " + name + ")").withStyle(ChatFormatting.GRAY)));
        player.level().playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.2f);
        player.level().sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1.0, player.getZ(),
                12, 0.4, 0.6, 0.4, 0.0);
        return true;
    }

    public static boolean deleteHome(ServerPlayer player, String rawName) {
        // Unlike setHome, no name validation happens here. remove returning null means the name
        // was absent.
        String name = clean(rawName);
        Map<String, GlobalPos> homes = new HashMap<>(getHomes(player));
        if (homes.remove(name) == null) {
            error(player, "You have no home called \"" + name + "\".");
            return false;
        }
        player.setAttached(HOMES, homes);
        sync(player);
        player.sendSystemMessage(Component.literal("✕ Deleted home ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(name).withStyle(ChatFormatting.AQUA)));
        return true;
    }

    /** Cross-dimension teleport home, with a portal burst on both ends. */
    public static boolean teleport(ServerPlayer player, String rawName) {
        String name = clean(rawName);
        GlobalPos home = getHomes(player).get(name);
        if (home == null) {
            error(player, "You have no home called \"" + name + "\".");
            listHomes(player);
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_TELEPORT.get(player.getUUID());
        if (last != null && now - last < COOLDOWN_MS) {
            // The wait rounds up to whole seconds. With 61,500 ms left, (61500 + 999) / 1000 = 62,
            // shown as "1m 2s". With 999 ms left it shows "1s".
            long wait = (COOLDOWN_MS - (now - last) + 999) / 1000;
            String time = wait >= 60 ? (wait / 60) + "m " + (wait % 60) + "s" : wait + "s";
            error(player, "Teleport is on cooldown: " + time + " left.");
            return false;
        }
        ServerLevel target = player.level().getServer().getLevel(home.dimension());
        // When the home's dimension is not loaded on this server, the player gets an error and no
        // cooldown is recorded.
        if (target == null) {
            error(player, "That home's world is not available on this server.");
            return false;
        }
        ServerLevel from = player.level();
        // The origin effects must play before teleportTo, while the player's position is still the
        // starting point.
        from.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.4, 0.8, 0.4, 0.3);
        from.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.2f);

        BlockPos pos = home.pos();
        // An empty relative set makes the coordinates absolute. Adding 0.5 centres the player on
        // the block, and the current rotation is kept.
        boolean ok = player.teleportTo(target, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(),
                player.getYRot(), player.getXRot(), false);
        if (!ok) {
            error(player, "Teleport failed, try again.");
            return false;
        }
        // Clears any fall distance built up before the jump, so landing does not count it.
        player.resetFallDistance();
        // The cooldown starts only after a successful teleport. Missing homes, unloaded worlds and
        // failed teleports do not start it.
        LAST_TELEPORT.put(player.getUUID(), now);
        target.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                40, 0.4, 0.8, 0.4, 0.05);
        target.playSound(null, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.4f);
        player.sendOverlayMessage(Component.literal("⌂ Welcome to " + name + "!").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Ops only: jump to "x,y,z" in the current world, without cooldown. */
    private static void adminTeleport(ServerPlayer player, String xyz) {
        // Requires the gamemaster permission level. Players without it get an error message.
        if (!player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            error(player, "Only admins (OP) can teleport to waypoints. Use /home or walk there.");
            return;
        }
        // Input must be exactly three comma-separated integers. For example, "12,64,-5" lands at x
        // 12.5, y 64, z -5.5 in the current level. Anything else, including spaces, is ignored
        // silently.
        String[] p = xyz.split(",");
        if (p.length != 3) {
            return;
        }
        try {
            int x = Integer.parseInt(p[0]);
            int y = Integer.parseInt(p[1]);
            int z = Integer.parseInt(p[2]);
            // Bypasses LAST_TELEPORT entirely, so this neither checks nor starts the cooldown.
            player.teleportTo(player.level(), x + 0.5, y, z + 0.5, Set.of(), player.getYRot(), player.getXRot(), false);
            player.resetFallDistance();
        } catch (NumberFormatException ignored) {
        }
    }

    public static void listHomes(ServerPlayer player) {
        // Copying into a TreeMap lists the names in alphabetical order.
        Map<String, GlobalPos> homes = new TreeMap<>(getHomes(player));
        if (homes.isEmpty()) {
            player.sendSystemMessage(Component.literal("You have no homes yet. Stand somewhere and type /sethome <name>.")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        MutableComponent line = Component.literal("⌂ Your homes (" + homes.size() + "/" + MAX_HOMES + "): ")
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        boolean first = true;
        for (String name : homes.keySet()) {
            if (!first) {
                line.append(Component.literal("  ").withStyle(ChatFormatting.GRAY));
            }
            first = false;
            // Clicking fills in the command instead of running it.
            line.append(Component.literal("[" + name + "]").withStyle(style -> style
                    .withColor(ChatFormatting.AQUA)
                    .withClickEvent(new ClickEvent.SuggestCommand("/home " + name))));
        }
        player.sendSystemMessage(line);
        player.sendSystemMessage(Component.literal("Click a name then press Enter, or open the Homes menu (H).")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static void error(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.RED));
    }

    public static void sync(ServerPlayer player) {
        // Does nothing when the client has not declared that it accepts HomesSyncPayload.
        if (!ServerPlayNetworking.canSend(player, HomesSyncPayload.TYPE)) {
            return;
        }
        Map<String, String> out = new HashMap<>();
        getHomes(player).forEach((name, gp) -> {
            BlockPos p = gp.pos();
            // Each home is sent as "dimensionId x y z", for example "minecraft:overworld 10 64
            // -3". The whole map is sent every time.
            out.put(name, gp.dimension().identifier() + " " + p.getX() + " " + p.getY() + " " + p.getZ());
        });
        ServerPlayNetworking.send(player, new HomesSyncPayload(out));
    }
}
