/*
 * Keeps at most one wandering quest-giver in the overworld and spawns it near a random player. Day
 * or night characters are chosen from the overworld clock. The server tick drives spawning,
 * quest-completion checks and letters, and all of it shares the static instance fields.
 * Right-clicks and the chat or menu buttons lead through `/wanderer act` into `action`, which
 * updates the player's `GachaStore` data and reopens the menu. Relationship points map to tiers
 * that pick greeting lines, reward bonuses, ticket odds and whether letters arrive. A spawn builds
 * a summon command string, then finds the summoned parts again by a tag unique to that spawn.
 */
package com.lanvanix.skills.quest;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaPayload;
import com.lanvanix.skills.gacha.GachaStore;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Day and night wanderers: named mannequins that appear near players, chat, hand out
 *  quests and grow in trust. As trust grows they send letters and gifts. */
public final class Wanderers {
    /**
     * Static-only holder; never instantiated.
     */
    private Wanderers() {}

    /**
     * Marker on every wanderer entity; the load handler, the use handler and `/wanderer remove`
     * all filter on it.
     */
    public static final String TAG = "lanvanix_wanderer";

    /**
     * `day` decides the phase the wanderer appears in and which lines, letters and gift pools it
     * uses. `rex` and `exp` are the quest claim rewards. `rgb` goes to the client menu while
     * `color` styles chat. `skin` is written into the mannequin profile texture.
     */
    public record Npc(String id, String name, String title, ChatFormatting color, int rgb,
                      String skin, Quests.Cat cat, int rex, int exp, String symbol, boolean day) {}

    public static final Npc ELF = new Npc("elf", "Elowen", "Elowen the Elf", ChatFormatting.GREEN, 0xF4B8C8,
            "ziellskills:entity/elf", Quests.Cat.ELF, 18, 15, "✿", true);
    public static final Npc ELF2 = new Npc("elf2", "Seraphine", "Seraphine the Elf", ChatFormatting.GOLD, 0xF2C46B,
            "ziellskills:entity/elf2", Quests.Cat.ELF, 18, 15, "✿", true);
    public static final Npc VAMPIRE = new Npc("vampire", "Vesper", "Vesper the Vampire", ChatFormatting.RED, 0xE0405A,
            "ziellskills:entity/vampire", Quests.Cat.VAMPIRE, 35, 35, "☾", false);
    public static final Npc VAMPIRE2 = new Npc("vampire2", "Noctis", "Noctis the Vampire", ChatFormatting.BLUE, 0x6A7CFF,
            "ziellskills:entity/vampire2", Quests.Cat.VAMPIRE, 35, 35, "☾", false);

    /**
     * Order matters: lookups, command suggestions, the zn_ tag check and the letter loop all walk
     * this array front to back.
     */
    public static final Npc[] ALL = {ELF, ELF2, VAMPIRE, VAMPIRE2};

    /**
     * Linear lookup by id that returns null for an unknown id; every caller checks for null before
     * using the result.
     */
    public static Npc npc(String id) {
        for (Npc n : ALL) if (n.id().equals(id)) return n;
        return null;
    }

    /** Which wanderer an entity is: by its zn_ tag, falling back to the older zw_vampire tag. */
    private static Npc of(Entity e) {
        // The first matching zn_ tag in `ALL` order wins; an entity with neither a zn_ tag nor
        // zw_vampire is treated as `ELF`.
        for (Npc n : ALL) if (e.entityTags().contains("zn_" + n.id())) return n;
        return e.entityTags().contains("zw_vampire") ? VAMPIRE : ELF;
    }

    // -- Relationship tiers -------------------------------------------------

    public static final int[] TIER_AT = {0, 4, 10, 20, 35};
    /**
     * Tier names, index-parallel to `TIER_AT`; `open` indexes both with `t + 1`, so the two arrays
     * must keep the same length.
     */
    public static final String[] TIER = {"Stranger", "Acquaintance", "Friend", "Close Friend", "Soulbound"};
    /**
     * Cap applied in `addRel`. It matches the 0..60 range of `/wanderer rel` and is the top of the
     * progress bar at the last tier.
     */
    public static final int REL_MAX = 60;

    /**
     * Returns the highest index whose threshold is at most `pts`, which relies on `TIER_AT` being
     * ascending. Example: 12 points meets 0, 4 and 10, so the result is 2 (Friend); 35 gives 4; a
     * negative value gives 0.
     */
    public static int tier(int pts) {
        int t = 0;
        for (int i = 0; i < TIER_AT.length; i++) if (pts >= TIER_AT[i]) t = i;
        return t;
    }

    // -- Runtime ------------------------------------------------------------

    private static final RandomSource RNG = RandomSource.create();
    /**
     * `current` is the mannequin's UUID; `seat` is the item_display it rides when sitting. Both
     * are null when no wanderer is tracked.
     */
    private static UUID current, seat;
    private static Npc curNpc;
    private static BlockPos curPos;
    private static String spawnId;            // tag shared by this instance's mannequin + seat
    /**
     * Server tick count before which `worldTick` makes no spawn attempt.
     */
    private static long nextTry;
    /**
     * Phase seen by the previous `worldTick`, used to detect day/night changes; it starts false,
     * so a server that starts at night sees a change on its first check.
     */
    private static boolean lastNight;
    /**
     * Limits each day or night phase to one successful spawn; reset on every phase change.
     */
    private static boolean visitedThisPhase;

    // -- Events -------------------------------------------------------------

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            server = s;
            // The odd offsets (13, 77, 21) keep the jobs off the same tick: `worldTick` runs every
            // 100 ticks, letters every 1200 ticks (one minute) and completion checks every 40
            // ticks (two seconds).
            int t = s.getTickCount();
            try {
                // The queue is copied and cleared before anything runs, so a task that queues
                // another one puts it on the next tick instead of changing the list during
                // iteration.
                if (!Wanderers.LATER.isEmpty()) { var todo = new java.util.ArrayList<>(Wanderers.LATER); Wanderers.LATER.clear(); todo.forEach(Runnable::run); }
                if (t % 100 == 13) worldTick(s);
                if (t % 1200 == 77) for (var p : s.getPlayerList().getPlayers()) letters(p);
                // An exception in any step is logged and the rest of that tick's steps are
                // skipped; the handler runs again on the next tick.
                if (t % 40 == 21) for (var p : s.getPlayerList().getPlayers()) checkDone(p);
            } catch (Exception e) { com.lanvanix.skills.LanvanixSkills.LOGGER.error("Lanvanix wanderers", e); }
        });

        // Discard wanderer entities that do not belong to the instance currently tracked.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            // Only wanderer entities are considered. Any of them not tagged with the current
            // `spawnId` gets discarded; this includes every loaded one after a restart, since
            // `spawnId` then starts null.
            if (!e.entityTags().contains(TAG)) return;
            // `spawn` sets `spawnId` before it runs the summon command, so freshly summoned parts
            // pass this check.
            if (spawnId != null && e.entityTags().contains("zw_" + spawnId)) return;
            // The discard is deferred to the server's task queue instead of happening inside the
            // load callback; `isRemoved` skips entities that are already gone.
            level.getServer().execute(() -> { if (!e.isRemoved()) e.discard(); });
        });

        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (!entity.entityTags().contains(TAG)) return InteractionResult.PASS;
            // On the client the interaction is only marked handled; the menu is opened by the
            // server side.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // Only the main hand opens the menu. An off-hand use still returns SUCCESS, so it is
            // consumed without a second open.
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
                Npc n = of(entity);
                open(sp, n, null);
            }
            return InteractionResult.SUCCESS;
        });

        CommandRegistrationCallback.EVENT.register((d, r, env) -> {
            d.register(Commands.literal("wanderer")
                // The menu buttons run "wanderer act <npc> <what>".
                .then(Commands.literal("act").then(Commands.argument("npc", StringArgumentType.word())
                    .then(Commands.argument("what", StringArgumentType.word()).executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // An unknown npc id is ignored silently and the command still reports
                        // success.
                        Npc n = npc(StringArgumentType.getString(ctx, "npc"));
                        if (n != null) action(p, n.id() + ":" + StringArgumentType.getString(ctx, "what"));
                        return 1;
                    }))))
                .then(Commands.literal("where").executes(ctx -> {
                    var src = ctx.getSource();
                    if (curNpc != null && curPos != null) {
                        // Coordinates are rounded toward zero to tens by integer division, e.g. x
                        // 254 becomes 250 and x -137 becomes -130.
                        src.sendSuccess(() -> Component.literal(curNpc.symbol() + " " + curNpc.title()
                            + " is somewhere around " + curPos.getX() / 10 * 10 + ", "
                            + curPos.getZ() / 10 * 10 + ".").withStyle(curNpc.color()), false);
                    } else {
                        src.sendSuccess(() -> Component.literal("No wanderer is around right now."), false);
                    }
                    return 1;
                }))
                .then(Commands.literal("spawn").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("npc", StringArgumentType.word())
                    .suggests((c, b) -> { for (Npc x : ALL) b.suggest(x.id()); return b.buildFuture(); })
                    .executes(ctx -> adminSpawn(ctx.getSource(),
                        StringArgumentType.getString(ctx, "npc"), false))
                    .then(Commands.literal("sit")
                        .executes(ctx -> adminSpawn(ctx.getSource(),
                            StringArgumentType.getString(ctx, "npc"), true)))))
                .then(Commands.literal("remove").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        // Clears the tracked instance without narration, then scans the overworld
                        // for tagged entities the UUIDs did not reach.
                        leave(ctx.getSource().getServer(), false);
                        // Also wipe any leftover wanderer entities.
                        var old = new java.util.ArrayList<Entity>();
                        // Matches are collected first and discarded after the loop, so the entity
                        // iteration is not changed while it runs.
                        for (Entity e : ctx.getSource().getServer().overworld().getAllEntities())
                            if (e != null && e.entityTags().contains(TAG)) old.add(e);
                        old.forEach(Entity::discard);
                        // This counts only entities still present after `leave` removed the
                        // tracked parts.
                        int gone = old.size();
                        ctx.getSource().sendSuccess(() -> Component.literal("Cleared " + gone + " leftover wanderer entities."), false);
                        // The second message is also broadcast to operators, while the count goes
                        // only to the sender.
                        ctx.getSource().sendSuccess(() -> Component.literal("Wanderer removed."), true); return 1;
                    }))
                .then(Commands.literal("rel").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("npc", StringArgumentType.word())
                    .then(Commands.argument("points", IntegerArgumentType.integer(0, 60)).executes(ctx -> {
                        // Applies to the player running the command. The value is stored directly
                        // instead of through `addRel`, so no tier-up message is sent; the argument
                        // type bounds it to 0..60.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        Npc n = npc(StringArgumentType.getString(ctx, "npc"));
                        if (n == null) return 0;
                        var data = GachaStore.get(p.getUUID());
                        data.rel.put(n.id(), IntegerArgumentType.getInteger(ctx, "points"));
                        GachaStore.save(p.getUUID());
                        ctx.getSource().sendSuccess(() -> Component.literal(
                            n.name() + ": " + data.rel.get(n.id()) + " points (" + TIER[tier(data.rel.get(n.id()))] + ")"), true);
                        return 1;
                    }))))
            );
        });
    }

    // -- World flow ---------------------------------------------------------

    /** Night = vampire roll, day = elf roll. */
    private static boolean night(ServerLevel ow) {
        // `floorMod` keeps the time in 0..23999 even for a negative clock value. Night is 12600 to
        // 23399; for example 13000 is night and 23500 is day.
        long t = Math.floorMod(ow.getOverworldClockTime(), 24000L);
        return t >= 12600 && t < 23400;
    }

    private static MinecraftServer server;

    private static void worldTick(MinecraftServer s) {
        ServerLevel ow = s.overworld();
        boolean isNight = night(ow);
        // Rolled on every call, but only used if this call actually spawns.
        Npc want = isNight ? (RNG.nextBoolean() ? VAMPIRE : VAMPIRE2) : (RNG.nextBoolean() ? ELF : ELF2);
        long now = s.getTickCount();

        // Phase change: the wanderer heads home and soon a new face appears.
        if (isNight != lastNight) {
            lastNight = isNight;
            // `day() == isNight` means the tracked wanderer belongs to the phase that just ended,
            // e.g. an elf when night starts, so only that one leaves with narration.
            if (curNpc != null && curNpc.day() == isNight) leave(s, true);
            // The first try of the new phase comes 30 to 119 seconds later, which is 600 to 2380
            // ticks.
            nextTry = now + 20L * (30 + RNG.nextInt(90));
            visitedThisPhase = false;
        }

        if (curNpc != null) {
            // The entity is gone although its spot is loaded: forget it and wait a while.
            if (curPos != null && ow.isLoaded(curPos) && ow.getEntity(current) == null) {
                // After a vanished wanderer, the next attempt waits 4800 ticks (four minutes).
                clear(); nextTry = now + 4800; }
            // While a wanderer is tracked no new one is spawned.
            return;
        }
        if (visitedThisPhase || now < nextTry) return;
        if (s.getPlayerList().getPlayers().isEmpty()) return;
        // The next attempt is scheduled before the random gate and the spot search, so a failed
        // roll waits 60 to 149 seconds (1200 to 2980 ticks).
        nextTry = now + 20L * (60 + RNG.nextInt(90));

        // Random extra gate so they do not show up on a schedule.
        if (RNG.nextFloat() > 0.80F) return;
        // Only overworld players who are not spectators can draw a wanderer to them.
        var ps = new ArrayList<ServerPlayer>();
        for (ServerPlayer p : s.getPlayerList().getPlayers())
            if (p.level() == ow && !p.isSpectator()) ps.add(p);
        if (ps.isEmpty()) return;
        ServerPlayer near = ps.get(RNG.nextInt(ps.size()));

        var spot = findSpot(ow, near.blockPosition());
        // When no spot is found, the longer wait is replaced by a retry after 400 ticks (20
        // seconds).
        if (spot == null) { nextTry = now + 400; return; }
        // If the summon fails, `visitedThisPhase` stays false and a later attempt may still
        // succeed.
        if (spawn(s, ow, want, spot)) {
            announce(s, want, near, spot.pos());
            visitedThisPhase = true;
        }
    }

    /** Where the wanderer goes; when sitting it has its back to a log and looks away from it. */
    private record Spot(BlockPos pos, boolean sit, float yaw) {}

    /** A spot 14-36 blocks from the player on solid ground, preferably next to a log to sit against. */
    private static Spot findSpot(ServerLevel level, BlockPos around) {
        // Takes up to 80 random samples in a ring around the player. It returns the first spot
        // next to a log at once, otherwise the first plain standing spot, or null when no sample
        // passed.
        Spot stand = null;
        for (int i = 0; i < 80; i++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            // The radius runs from 14 up to just under 36 blocks.
            double r = 14 + RNG.nextDouble() * 22;
            int x = around.getX() + (int) Math.round(Math.cos(a) * r);
            int z = around.getZ() + (int) Math.round(Math.sin(a) * r);
            // Only look in chunks that are already loaded.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            // This heightmap gives the first free block above the highest non-leaf motion-blocking
            // block, so `pos` is the cell the wanderer stands in.
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            var below = level.getBlockState(pos.below());
            // A spot needs a solid, non-leaf floor with no fluid in it and two air blocks for the
            // body.
            if (!below.isSolidRender() || !level.getBlockState(pos).isAir()
                    || !level.getBlockState(pos.above()).isAir()
                    || below.is(BlockTags.LEAVES) || !level.getFluidState(pos.below()).isEmpty()) continue;

            // When several sides have logs, the iteration order of the horizontal directions
            // decides which one the wanderer leans against.
            for (Direction dir : Direction.Plane.HORIZONTAL)
                if (level.getBlockState(pos.relative(dir)).is(BlockTags.LOGS)) {
                    float yaw = dir.getOpposite().toYRot(); // back against the log, face out
                    return new Spot(pos, true, yaw);
                }
            // Remember the first standing spot in case no log is found.
            if (stand == null) stand = new Spot(pos, false, RNG.nextFloat() * 360 - 180);
        }
        return stand;
    }

    /** Seat height offset, subtracted from the floor level. */
    private static final double SEAT_DROP = -0.05;

    /**
     * Automatic spawns pass no admin source, so the command runs silently from the server.
     */
    private static boolean spawn(MinecraftServer s, ServerLevel level, Npc n, Spot spot) {
        return spawn(s, level, n, spot, null);
    }

    /** Summons the wanderer by command: a mannequin riding an item_display when sitting,
     *  a bare mannequin otherwise. Every part carries lanvanix_wanderer plus a shared per-spawn
     *  tag, which is used to find the parts in `level` afterwards. */
    private static boolean spawn(MinecraftServer s, ServerLevel level, Npc n, Spot spot, CommandSourceStack admin) {
        // Only one in the world at a time.
        leave(s, false);
        // The current time in base 36 gives each spawn a fresh tag. It is set before summoning so
        // the load handler keeps the new parts; `leave` has just cleared the old one.
        spawnId = Long.toString(System.currentTimeMillis(), 36);
        // SNBT list: `TAG` for every wanderer, zn_<id> read back by `of`, and zw_<spawnId> that
        // ties the mannequin and its seat to this spawn.
        String tags = "[\"" + TAG + "\",\"zn_" + n.id() + "\",\"zw_" + spawnId + "\"]";
        String desc = n.day() ? "✿ Quests by day · Right-click" : "☾ Quests by night · Right-click";
        String hand = n.day()
                ? "{mainhand:{id:\"minecraft:oak_sapling\",count:1},offhand:{id:\"minecraft:poppy\",count:1}}"
                : "{mainhand:{id:\"minecraft:netherite_sword\",count:1},offhand:{id:\"minecraft:soul_lantern\",count:1}}";

        // The chat colour name is lowercased into the name colour the text format expects, e.g.
        // `GREEN` becomes "green". Its rotation uses the spot's yaw.
        String man = "{id:\"minecraft:mannequin\",profile:{texture:\"" + n.skin() + "\",model:\"slim\"},"
                + "CustomName:{text:\"" + n.symbol() + " " + n.title() + "\",color:\"" + n.color().name().toLowerCase(Locale.ROOT) + "\",bold:true},"
                + "CustomNameVisible:1b,description:{text:\"" + desc + "\",color:\"" + (n.day() ? "aqua" : "dark_red") + "\"},"
                + "immovable:1b,Invulnerable:1b,PersistenceRequired:1b,Silent:1b,"
                + "Tags:" + tags + ",Rotation:[" + spot.yaw() + "f,0f],equipment:" + hand + "}";
        // Bottom centre of the block: x and z plus 0.5, y at the floor.
        Vec3 at = Vec3.atBottomCenterOf(spot.pos());
        String cmd;
        if (spot.sit()) {
            // Sitting: the mannequin is a passenger of an item_display. Since `SEAT_DROP` is
            // -0.05, the display's y becomes the floor plus 0.05. `Locale.ROOT` keeps '.' as the
            // decimal separator in the command.
            cmd = String.format(Locale.ROOT,
                "summon minecraft:item_display %.2f %.3f %.2f {Tags:%s,Rotation:[%sf,0f],Passengers:[%s]}",
                at.x, at.y - SEAT_DROP, at.z, tags, spot.yaw(), man);
        } else {
            // Standing: summon takes the type as its own argument, so the id key is removed. The
            // replace only works while `man` starts with exactly that text.
            cmd = String.format(Locale.ROOT, "summon minecraft:mannequin %.2f %.2f %.2f %s",
                at.x, at.y, at.z, man.replace("{id:\"minecraft:mannequin\",", "{"));
        }
        // Admin spawns run as the admin; automatic ones run silently in the given level.
        CommandSourceStack src = admin != null
                ? admin.withPermission(LevelBasedPermissionSet.OWNER)
                : s.createCommandSourceStack().withSuppressedOutput().withPermission(LevelBasedPermissionSet.OWNER).withLevel(level);
        // Runs at once, so the summoned entities can be searched for on the next lines.
        s.getCommands().performPrefixedCommand(src, cmd);

        current = null;
        seat = null;
        // Searches a box grown by five blocks around the spot for this spawn's tag. A mannequin
        // becomes `current` and any other tagged entity becomes `seat`.
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(spot.pos()).inflate(5),
                x -> x.entityTags().contains("zw_" + spawnId))) {
            if (e.getType() == net.minecraft.world.entity.EntityTypes.MANNEQUIN) current = e.getUUID();
            else seat = e.getUUID();
        }
        // No mannequin found: the tag is dropped and `curNpc` stays null, since `leave` already
        // cleared it.
        if (current == null) {
            // Roll back: the mannequin did not appear.
            spawnId = null;
            return false;
        }
        curNpc = n; curPos = spot.pos();
        return true;
    }

    /** Players within 150 blocks get a chat line, a sound and an action bar note. */
    private static void announce(MinecraftServer s, Npc n, ServerPlayer near, BlockPos pos) {
        Vec3 at = Vec3.atCenterOf(pos);
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Only players in the chosen player's level and within 150 blocks, compared as squared
            // distance 22500, hear about it.
            if (p.level() != near.level() || p.distanceToSqr(at) > 150 * 150) continue;
            // Give the exact position and distance.
            int dist = (int) Math.round(Math.sqrt(p.distanceToSqr(at)));
            String where = pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + " (" + dist + " blocks from you)";
            String line = n.day()
                    ? "✿ " + n.title() + " appeared nearby at " + where + "! She has a task for kind souls."
                    : "☾ " + n.title() + " stirs in the dark at " + where + "... Brave ones may earn a rich reward.";
            p.sendSystemMessage(Component.literal(line).withStyle(n.color()));
            Quests.sound(p, n.day() ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.BAT_AMBIENT, n.day() ? 1.4F : 0.6F);
            p.sendOverlayMessage(Component.literal(n.symbol() + " " + n.title() + " is nearby! " + dist + " blocks").withStyle(n.color()));
        }
    }

    private static void leave(MinecraftServer s, boolean say) {
        if (curNpc != null && say) {
            String line = curNpc.day()
                    ? "✿ " + curNpc.name() + " wanders back into the forest as night falls..."
                    : "☾ " + curNpc.name() + " fades into mist as the sun rises...";
            // Narrate only to players near the spot.
            Vec3 at = curPos == null ? null : Vec3.atCenterOf(curPos);
            // Narration goes only to overworld players within 150 blocks of the last known spot;
            // nothing is said if the spot is unknown.
            for (ServerPlayer p : s.getPlayerList().getPlayers())
                if (at != null && p.level() == s.overworld() && p.distanceToSqr(at) < 150 * 150)
                    p.sendSystemMessage(Component.literal(line).withStyle(ChatFormatting.GRAY));
        }
        // Remove both parts from the overworld.
        ServerLevel ow = s.overworld();
        // Both parts are looked up in the overworld only. One in an unloaded chunk is not found
        // here, but once it loads the load handler discards it, because `clear` has reset
        // `spawnId`.
        for (UUID id : new UUID[]{current, seat}) {
            if (id == null) continue;
            Entity e = ow.getEntity(id);
            if (e != null) e.discard();
        }
        clear();
    }

    /** Forget the current instance. */
    private static void clear() {
        current = null;
        seat = null;
        curNpc = null;
        curPos = null;
        spawnId = null;
    }

    /** Tasks run at the start of the next server tick. */
    private static final java.util.List<Runnable> LATER = new java.util.ArrayList<>();

    /** Admin spawn two blocks in front of the player, facing them. Runs on the next tick and
     *  replies once done. */
    private static int adminSpawn(CommandSourceStack src, String which, boolean sit) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Npc n = npc(which);
        if (n == null) { src.sendFailure(Component.literal("elf, elf2, vampire or vampire2")); return 0; }
        // Automatic spawns and the `near` check work only in the overworld, so admin spawns are
        // limited to it.
        if (p.level() != src.getServer().overworld()) {
            src.sendFailure(Component.literal("Wanderers only live in the Overworld.")); return 0;
        }

        // The look vector with its vertical part dropped, scaled to two blocks; a player facing
        // due +x gets the spot two blocks along +x.
        Vec3 at = p.position().add(p.getViewVector(1).multiply(1, 0, 1).normalize().scale(2));
        // Turned 180 degrees to face back at the player, wrapped to -180..180.
        float yaw = Mth.wrapDegrees(p.getYRot() + 180);
        BlockPos pos = BlockPos.containing(at);
        // Deferred to the next tick through `LATER`; the command returns 1 before the spawn's
        // outcome is known, and the reply is sent from the task.
        LATER.add(() -> {
            // The player's level is read when the task runs, not when the command was typed.
            boolean ok = spawn(src.getServer(), p.level(), n, new Spot(pos, sit, yaw), src);
            if (ok) {
                src.sendSuccess(() -> Component.literal(n.title() + " spawned at " + pos.getX()
                    + " " + pos.getY() + " " + pos.getZ() + " (leaves when the time of day changes, or /wanderer remove)."), true);
            } else {
                src.sendFailure(Component.literal("Could not spawn " + n.title() + " (see the error above)."));
            }
        });
        return 1;
    }

    // -- Conversation -------------------------------------------------------

    private static final String[][] ELF_LINES = {
        {"Oh! A traveler. The trees whispered you would come.",
         "Please, mind the flowers. They have names, you know.",
         "You smell of iron and smoke... city folk?"},
        {"Ah, it's you again. The grove remembers your footsteps.",
         "Would you sit a while? The wind is kind today.",
         "I found a four-leaf clover this morning. Luck for you, perhaps."},
        {"My friend! I saved you the sweetest berries.",
         "The saplings you planted are growing tall. Thank you.",
         "When you are near, even the birds sing louder."},
        {"I wove this ribbon from moonflower silk... it's for you.",
         "You are always welcome in my forest, dear friend.",
         "Shall we watch the clouds together? I'll name them for you."},
        {"My heart is a quiet glade, and you are its sunlight.",
         "Wherever you wander, a little of my magic goes with you.",
         "I wrote your name on the oldest tree. It will remember forever."},
    };
    /**
     * Rows are indexed by tier, five rows for five tiers, each with three lines picked at random.
     */
    private static final String[][] VAMP_LINES = {
        {"A mortal, out so late? How... bold.",
         "Do not stare. My eyes are not for the faint of heart.",
         "The night is mine. You may borrow it, briefly."},
        {"You again. Your blood smells... persistent.",
         "Hunt well tonight and I may find you useful.",
         "Few mortals return to me. Interesting."},
        {"I saved you a seat by the moonlight. Don't make me regret it.",
         "You fight beautifully. Almost like one of us.",
         "Stay close. The shadows obey me tonight."},
        {"I have walked three hundred winters, and you are the first I wait for.",
         "Here. A trinket from my castle. Don't lose it.",
         "If anyone threatens you, tell me. Only me."},
        {"Eternity felt endless... until you arrived.",
         "My crimson heart beats only when you are near.",
         "I would trade the moon itself for one more night with you."},
    };

    private static String line(Npc n, int tier) {
        String[][] pool = n.day() ? ELF_LINES : VAMP_LINES;
        // The tier is clamped to a valid row, e.g. tier 7 would use row 4 and a negative tier row
        // 0.
        String[] l = pool[Math.max(0, Math.min(pool.length - 1, tier))];
        return l[RNG.nextInt(l.length)];
    }

    private static boolean near(ServerPlayer p, Npc n) {
        // True only if `n` is the tracked wanderer, its mannequin is loaded in the overworld and
        // the player is within 10 blocks, compared as squared distance 100.
        if (curNpc != n || current == null || !(p.level() instanceof ServerLevel level)
                || level != p.level().getServer().overworld()) return false;
        Entity e = level.getEntity(current);
        return e != null && e.distanceToSqr(p) < 100;
    }

    // -- Interaction --------------------------------------------------------

    /** Handles `/wanderer act <npc> <what>`: talk, take or claim. */
    public static void action(ServerPlayer p, String spec) {
        // `spec` is "npc:what"; the limit of 2 keeps any further colons inside the action part.
        String[] parts = spec.split(":", 2);
        Npc n = npc(parts[0]);
        if (n == null || parts.length < 2) return;
        // Every action is refused away from the wanderer, so chat buttons cannot be used from
        // afar.
        if (!near(p, n)) { p.sendSystemMessage(Component.literal(n.name() + " is not here.").withStyle(ChatFormatting.GRAY)); return; }
        var d = GachaStore.get(p.getUUID());
        // Retired quests are dropped first, so they neither block `take` nor get claimed.
        dropRetired(d);

        String greet = null, toast = null;
        // An unknown action changes nothing but still saves and reopens the menu with a random
        // greeting.
        switch (parts[1]) {
            case "talk" -> {
                greet = line(n, tier(rel(d, n)));
                // Talking raises the bond once a day.
                String key = "talk:" + n.id();
                // `wday` maps a key to the day stamp it last fired on; a differing stamp means the
                // first chat of the day.
                if (!Quests.today().equals(d.wday.get(key))) {
                    d.wday.put(key, Quests.today());
                    addRel(p, d, n, 1);
                    toast = "+1 " + n.name() + " (first chat today)";
                }
                Quests.sound(p, n.day() ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.BAT_AMBIENT, n.day() ? 1.6F : 0.8F);
            }
            case "take" -> {
                // One open quest per wanderer. A leading "!" marks a toast as an error, which the
                // chat menu shows in red without the mark.
                if (d.wq.containsKey(n.id())) { toast = "!Finish the quest you have first"; break; }
                var pool = Quests.defsOf(n.cat());
                var def = pool.get(RNG.nextInt(pool.size()));
                d.wq.put(n.id(), Quests.newQuest(p, def));
                greet = n.day() ? "Would you help me? " + def.task() + ". Come find me when it's done!"
                                : "Prove yourself. " + def.task() + ". Then return to me... at night.";
                toast = "New quest: " + def.name();
                Quests.sound(p, SoundEvents.BOOK_PAGE_TURN, 1.0F);
            }
            case "claim" -> {
                var q = d.wq.get(n.id());
                var def = q == null ? null : Quests.def(q.id);
                // Progress is checked again at claim time instead of trusting the `done` flag set
                // by `checkDone`.
                if (def == null || Quests.progress(p, q) < def.target()) { toast = "!Not done yet"; break; }
                d.wq.remove(n.id());
                int t = tier(rel(d, n));
                // Tier 3 and up adds a quarter, rounded down: a vampire's 35 becomes 35 + 8 = 43
                // and an elf's 18 becomes 18 + 4 = 22.
                int rex = n.rex() + (t >= 3 ? n.rex() / 4 : 0); // Close Friend bonus
                Quests.addRex(p, d, rex, n.name() + "'s quest");
                Quests.addExp(p, d, n.exp());
                // Vampires may slip in an Astral ticket, more often from Close Friend on.
                boolean ticket = !n.day() ? (RNG.nextFloat() < (t >= 3 ? .12F : .08F) && Earn.ticket(d)) : false;
                if (ticket) { d.tickets++; p.sendSystemMessage(Component.literal("☾ " + n.name() + " slips you an Astral Ticket. +1 Astral").withStyle(ChatFormatting.GOLD)); Gacha.sync(p); }
                d.bump("wq_" + n.id(), 1);
                // Points are added after the tier was read, so this claim's bonus still uses the
                // old tier.
                addRel(p, d, n, 2);
                greet = n.day() ? "You did it! The forest thanks you, and so do I." : "Hm. Impressive, for a mortal. Take this.";
                toast = "+" + rex + " Rex · +" + n.exp() + " EXP" + (ticket ? " · +1 Astral" : "") + " · +2 " + n.name();
                Quests.sound(p, SoundEvents.PLAYER_LEVELUP, 1.4F);
            }
        }
        // Saved on every path, including refusals from inside the switch.
        GachaStore.save(p.getUUID());
        open(p, n, greet == null ? null : greet, toast);
    }

    /** Quests that were removed from the pool must not keep showing up forever. */
    private static void dropRetired(com.lanvanix.skills.gacha.GachaStore.PlayerData d) {
        // Removes null entries and quests whose id no longer resolves to a definition.
        d.wq.entrySet().removeIf(e -> e.getValue() == null || Quests.def(e.getValue().id) == null);
    }

    /**
     * A wanderer the player has never met counts as 0 points.
     */
    private static int rel(com.lanvanix.skills.gacha.GachaStore.PlayerData d, Npc n) { return d.rel.getOrDefault(n.id(), 0); }

    private static void addRel(ServerPlayer p, com.lanvanix.skills.gacha.GachaStore.PlayerData d, Npc n, int add) {
        // Capped at `REL_MAX`, e.g. 59 + 2 gives 60. A gain that skips a tier announces only the
        // final one.
        int before = rel(d, n), after = Math.min(REL_MAX, before + add);
        d.rel.put(n.id(), after);
        if (tier(after) > tier(before)) {
            p.sendSystemMessage(Component.literal(n.symbol() + " You and " + n.name() + " are now " + TIER[tier(after)] + "!")
                .withStyle(n.color(), ChatFormatting.BOLD));
            // The note appears only on reaching exactly tier 2, the point from which `letters`
            // sends mail.
            if (tier(after) == 2) p.sendSystemMessage(Component.literal("  " + n.name() + " may now send you letters and gifts.").withStyle(ChatFormatting.GRAY));
            Quests.sound(p, SoundEvents.PLAYER_LEVELUP, 1.8F);
        }
    }

    /** Opening the interaction: portrait + greeting + buttons.
     *  Public with one argument kept for callers that have no toast to show. */
    public static void open(ServerPlayer p, Npc n, String greet) { open(p, n, greet, null); }

    private static void open(ServerPlayer p, Npc n, String greet, String toast) {
        var d = GachaStore.get(p.getUUID());
        dropRetired(d);
        int pts = rel(d, n), t = tier(pts);
        if (greet == null) greet = line(n, t);
        var q = d.wq.get(n.id());
        var def = q == null ? null : Quests.def(q.id);
        int prog = def == null ? 0 : Quests.progress(p, q);

        // Clients that can receive `GachaPayload` get a JSON menu; all others get the chat version
        // below.
        if (ServerPlayNetworking.canSend(p, GachaPayload.TYPE)) {
            JsonObject o = new JsonObject();
            o.addProperty("npc", n.id());
            o.addProperty("name", n.title()); // "Elowen the Elf": keep the creature type
            o.addProperty("color", n.rgb());
            o.addProperty("greet", greet);
            o.addProperty("rel", pts);
            o.addProperty("tier", TIER[t]);
            o.addProperty("tierFrom", TIER_AT[t]);
            // Top of the progress bar: the next threshold, or `REL_MAX` at the last tier, e.g. 40
            // points at tier 4 shows 35..60.
            o.addProperty("tierTo", t + 1 < TIER_AT.length ? TIER_AT[t + 1] : REL_MAX);
            o.addProperty("nextTier", t + 1 < TIER.length ? TIER[t + 1] : "");
            // Same tier 2 gate that `letters` uses.
            o.addProperty("letters", t >= 2);
            // Same Close Friend bonus formula as the claim.
            o.addProperty("rex", n.rex() + (t >= 3 ? n.rex() / 4 : 0));
            o.addProperty("exp", n.exp());
            // Ticket chance shown in the menu: vampires only, higher from Close Friend on.
            o.addProperty("ticketChance", n.day() ? 0 : (t >= 3 ? 12 : 8));
            o.addProperty("astral", d.tickets);
            o.addProperty("rexBal", d.rex);
            if (def != null) {
                JsonObject qq = new JsonObject();
                qq.addProperty("name", def.name()); qq.addProperty("task", def.task());
                qq.addProperty("icon", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(def.icon()).toString());
                qq.addProperty("prog", prog); qq.addProperty("target", def.target());
                o.add("quest", qq);
            }
            if (toast != null) o.addProperty("toast", toast);
            // Sent instead of the chat menu; the return skips the text version.
            com.lanvanix.skills.gacha.Gacha.send(p, "wanderer", o.toString());
            return;
        }

        // A blank line separates the menu from earlier chat.
        p.sendSystemMessage(Component.literal(""));
        p.sendSystemMessage(Component.literal(n.symbol() + " " + n.title()).withStyle(n.color(), ChatFormatting.BOLD)
            .append(Component.literal("  · " + TIER[t] + " (" + pts + ")").withStyle(ChatFormatting.GRAY)));
        p.sendSystemMessage(Component.literal("“" + greet + "”").withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));

        if (def != null) {
            p.sendSystemMessage(Component.literal("Quest: " + def.name() + " · " + def.task() + "  " + prog + "/" + def.target())
                .withStyle(prog >= def.target() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }

        MutableComponent row = Component.literal("  ");
        row.append(btn("[Talk]", n, "talk", ChatFormatting.AQUA));
        row.append(Component.literal("  "));
        // Talk is always offered. A second button appears only with no quest (take) or with the
        // target reached (claim); a quest in progress shows none.
        if (def == null) row.append(btn("[Ask for a quest]", n, "take", ChatFormatting.GOLD));
        else if (prog >= def.target()) row.append(btn("[Claim reward]", n, "claim", ChatFormatting.GREEN));
        p.sendSystemMessage(row);
        // A toast starting with "!" loses the mark and turns red; any other toast is gold.
        if (toast != null) p.sendSystemMessage(Component.literal(toast.startsWith("!") ? toast.substring(1) : toast).withStyle(toast.startsWith("!") ? ChatFormatting.RED : ChatFormatting.GOLD));
    }

    private static MutableComponent btn(String label, Npc n, String what, ChatFormatting c) {
        // Clicking runs the act command as the clicking player, which checks nearness again.
        return Component.literal(label).withStyle(st -> st.withColor(c).withBold(true)
            .withClickEvent(new ClickEvent.RunCommand("/wanderer act " + n.id() + " " + what))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click"))));
    }

    // -- Completion (each player every 2 s) ----------------------------------

    private static void checkDone(ServerPlayer p) {
        var d = GachaStore.get(p.getUUID());
        // Runs every 40 ticks for each online player.
        if (d.wq.isEmpty()) return;
        boolean changed = false;
        for (var e : d.wq.entrySet()) {
            var q = e.getValue();
            Npc n = npc(e.getKey());
            var def = q == null ? null : Quests.def(q.id);
            // Quests already flagged `done` are skipped, so each completion is announced once; the
            // flag is saved below.
            if (n == null || def == null || q.done || Quests.progress(p, q) < def.target()) continue;
            q.done = true; changed = true;
            // This only means the wanderer is the tracked instance, not that the player is near
            // it.
            boolean here = curNpc == n;
            Quests.title(p, Component.literal(n.symbol() + " QUEST COMPLETE").withStyle(n.color(), ChatFormatting.BOLD),
                Component.literal(def.name()).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)
                    .append(Component.literal(here ? "  ·  return to " + n.name() : "  ·  claim when " + n.name() + " returns").withStyle(ChatFormatting.GRAY)));
            Quests.sound(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, n.day() ? 1.3F : 0.8F);
            MutableComponent line = Component.literal(n.symbol() + " ").withStyle(n.color())
                .append(Component.literal(def.name()).withStyle(n.color(), ChatFormatting.BOLD))
                .append(Component.literal(" done! Go back to " + n.name() + " to claim your reward. ").withStyle(ChatFormatting.GRAY));
            // A clickable position hint is offered only while this wanderer is tracked and its
            // position is known.
            if (here && curPos != null) {
                line.append(Component.literal("[Where?]").withStyle(st -> st.withColor(ChatFormatting.AQUA).withBold(true)
                    .withClickEvent(new ClickEvent.RunCommand("/wanderer where"))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("Show where " + n.name() + " is")))));
            } else {
                line.append(Component.literal("(" + (n.day() ? "she comes by day" : "she comes at night") + ")").withStyle(ChatFormatting.DARK_GRAY));
            }
            p.sendSystemMessage(line);
        }
        if (changed) GachaStore.save(p.getUUID());
    }

    // -- Letters & gifts -----------------------------------------------------

    private static final String[] ELF_LETTERS = {
        "I pressed a flower for you between two leaves. Keep it close!",
        "The fawns asked about you today. I told them you're brave and kind.",
        "I baked too much honey bread again... so here, a little something.",
        "The river sang a new song this morning. I thought of you."};
    private static final String[] VAMP_LETTERS = {
        "I found this in a crypt. It glitters like your foolish courage.",
        "The moon was dull tonight without you. Take this and come back.",
        "Do not tell the others I send gifts. I have a reputation.",
        "A small token, mortal. Spend it before it spends you."};

    /** Friend+ players get a letter (with a gift) at most once per day per wanderer,
     *  checked every ~minute. */
    private static void letters(ServerPlayer p) {
        // Called once a minute for each online player.
        var d = GachaStore.get(p.getUUID());
        for (Npc n : ALL) {
            int t = tier(rel(d, n));
            // Letters start at tier 2 (Friend).
            if (t < 2) continue;
            String key = "gift:" + n.id();
            // At most one letter per wanderer per day, with a 4% roll per check. Over 60 checks in
            // an hour, the chance of at least one is about 1 - 0.96^60, roughly 91%.
            if (Quests.today().equals(d.wday.get(key)) || RNG.nextFloat() > 0.04F) continue;
            // The day flag is set before the gift is made, so a gift that yields nothing still
            // uses up the day.
            d.wday.put(key, Quests.today());
            // `nextInt(4)` matches the four entries in each letter array.
            String text = (n.day() ? ELF_LETTERS : VAMP_LETTERS)[RNG.nextInt(4)];
            Component gift = gift(p, d, n, t);
            p.sendSystemMessage(Component.literal("✉ A letter from " + n.name() + ": ").withStyle(n.color(), ChatFormatting.BOLD)
                .append(Component.literal("“" + text + "”").withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC)));
            p.sendSystemMessage(Component.literal("   ").append(gift));
            Quests.sound(p, SoundEvents.BOOK_PAGE_TURN, 1.2F);
            // Saved per letter, so the day flag and any currency survive a restart.
            GachaStore.save(p.getUUID()); // keep the daily letter flag + currency
        }
    }

    /** Gifts scale with closeness; the rarest possible gift is an Astral ticket. */
    private static Component gift(ServerPlayer p, com.lanvanix.skills.gacha.GachaStore.PlayerData d, Npc n, int t) {
        // A single roll `r` picks the gift: below the ticket odds a ticket, below 0.55 Rex,
        // otherwise an item. A refused ticket or zero Rex falls through to the next option.
        float r = RNG.nextFloat();
        // Elves give 3% at tier 4 and 1% below it; vampires give 8% at tier 4, 4% at tier 3 and 2%
        // below.
        float ticket = n.day() ? (t >= 4 ? .03F : .01F) : (t >= 4 ? .08F : t >= 3 ? .04F : .02F);
        if (r < ticket && Earn.ticket(d)) {
            d.tickets++; Gacha.sync(p);
            return Component.literal("Enclosed: an Astral Ticket! +1 Astral").withStyle(ChatFormatting.GOLD);
        }
        if (r < .55F) {
            // Elves give 5 to 10 and vampires 8 to 15, plus 5 from tier 3. `Earn.rex` returns the
            // amount granted, and 0 falls through to an item.
            int rex = Earn.rex(d, n.day() ? (5 + RNG.nextInt(6) + (t >= 3 ? 5 : 0))
                                          : (8 + RNG.nextInt(8) + (t >= 3 ? 5 : 0)));
            if (rex > 0) {
                Quests.addRex(p, d, rex, "a letter from " + n.name());
                return Component.literal("Enclosed: " + rex + " Rex").withStyle(ChatFormatting.YELLOW);
            }
        }
        ItemStack it;
        if (n.day()) {
            // The last entry depends on tier: a golden apple from tier 3, otherwise eight sweet
            // berries.
            ItemStack[] pool = {new ItemStack(Items.GOLDEN_CARROT, 4), new ItemStack(Items.HONEY_BOTTLE, 2),
                new ItemStack(Items.CAKE), new ItemStack(Items.CHERRY_SAPLING, 2), new ItemStack(t >= 3 ? Items.GOLDEN_APPLE : Items.SWEET_BERRIES, t >= 3 ? 1 : 8)};
            it = pool[RNG.nextInt(pool.length)];
        } else {
            ItemStack[] pool = {new ItemStack(Items.GLISTERING_MELON_SLICE, 3), new ItemStack(Items.ENDER_PEARL, 2),
                new ItemStack(Items.AMETHYST_SHARD, 6), new ItemStack(Items.EXPERIENCE_BOTTLE, 6), new ItemStack(t >= 3 ? Items.DIAMOND : Items.REDSTONE, t >= 3 ? 1 : 12)};
            it = pool[RNG.nextInt(pool.length)];
        }
        // The label is built before `add`, which can shrink the stack it inserts.
        String name = it.getCount() + "× " + it.getHoverName().getString();
        // Whatever did not fit in the inventory drops as an item entity at the player's position.
        if (!p.getInventory().add(it) && !it.isEmpty()) p.level().addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), it));
        return Component.literal("Enclosed: " + name).withStyle(ChatFormatting.AQUA);
    }

    /** True when the level is a server level and it is night there. */
    public static boolean isNight(Level l) { return l instanceof ServerLevel s && night(s); }
}
