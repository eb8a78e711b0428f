/*
 * Keeps named, full-height rectangular areas, each in one dimension, and cancels building, risky
 * item use and some entity interaction inside them for anyone who is not the owner, a listed
 * member or a holder of the gamemaster permission. All state lives in static maps: REGIONS maps
 * each name to its Region, keeps insertion order and is saved as pretty JSON under the world
 * folder; SEL holds each player's two marked corners; LAST_MSG throttles denial messages. init
 * must run once to register the lifecycle, player-event and command hooks. When the server starts,
 * the saved map is loaded and stale claims are expired, and every later change is written back at
 * once through save. Corners are marked by clicking with a tagged wand item. /region create
 * (operators) or /claim create (anyone, with size, count, overlap and spawn-distance limits) then
 * turns them into an area.
 */
package com.lanvanix.skills.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.GachaStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Protected areas: rectangles of the world (full height) where only the owner and
 * players added to the area may build.
 *
 * Admin areas are created with a command:
 *   /region wand                       → get a Region Wand
 *   left-click a block  = corner 1
 *   right-click a block = corner 2
 *   /region create <name>              → protect that area (full height)
 *   /region add <name> <player>        → allow someone else to build
 *   /region remove <name> <player>     → forbid again
 *   /region delete <name>  · /region list  · /region info <name>
 * Requires operator (op) permissions for /region. Everyone else is told:
 *   "This area is protected".
 * Operators can still do everything (build, open chests).
 * Players can make their own free claims with /claim. Stored in the world (ziellskills/regions.json).
 */
public final class Regions {

    /** One protected area: horizontal bounds + the players who are allowed to build. */
    public static final class Region {
        /**
         * Dimension id string as produced by dimension().identifier().toString(). intersects and
         * contains compare it by exact equality, so an area exists in one dimension only.
         */
        public String dim = "minecraft:overworld";
        /**
         * Inclusive block bounds with x1 <= x2 and z1 <= z2. Both create paths sort the corners
         * with min/max before storing them, and intersects and contains rely on that order. Y is
         * never stored, so an area covers the whole height.
         */
        public int x1, z1, x2, z2;          // min/max
        /**
         * Compared against the player's lower-cased profile name in blocked. Both /region add and
         * /trust lower-case a name before storing it, and adding skips a name already present.
         */
        public List<String> members = new ArrayList<>(); // names (lower-case) allowed to build
        /**
         * Holds the UUID string, not the name, so blocked and claimsOf match the owner by UUID
         * while members are matched by name. expire skips regions where this is null.
         */
        public String owner;                // player UUID — null = admin/guild area (no auto-expiry)
        public String ownerName;            // for messages
        public String label;                // name without the prefix (for claim names)
        /**
         * Set on create and refreshed by seen on join and leave. A value of 0 keeps expire from
         * removing the claim.
         */
        public long lastSeen;               // epoch ms the owner was last on — 30+ days = expires
        /**
         * Closed-interval overlap test on both axes, so rectangles that only share an edge column
         * count as overlapping. For example, x 0..10 and x 10..20 intersect at x = 10.
         */
        boolean intersects(String d, int ax1, int az1, int ax2, int az2) {
            return dim.equals(d) && ax1 <= x2 && ax2 >= x1 && az1 <= z2 && az2 >= z1;
        }
        /**
         * Inclusive on all four edges, so a block on the border line belongs to the area; y is
         * ignored.
         */
        boolean contains(String d, int x, int z) {
            return dim.equals(d) && x >= x1 && x <= x2 && z >= z1 && z <= z2;
        }
    }

    /** Free land claims: up to 2 per player, each up to MAX_SIDE x MAX_SIDE. */
    public static final int MAX_CLAIMS = 2;
    /**
     * Checked against the inclusive width and length (x2 - x1 + 1), so a 48 × 48 selection passes
     * and 49 fails. Operators skip this cap.
     */
    public static final int MAX_SIDE = 48;
    /**
     * Applies to operators as well, unlike MAX_SIDE and MAX_CLAIMS.
     */
    public static final int MIN_SIDE = 3;            // at least 3x3 blocks
    /**
     * Measured from the spawn point to the nearest point of the claim rectangle, not to its
     * center. It is only checked for non-operators, and only in the spawn dimension.
     */
    public static final int SPAWN_GAP = 150;         // claims must be this far from the guild basecamp
    /**
     * Converted to milliseconds in expire and compared with Region.lastSeen.
     */
    public static final int EXPIRE_DAYS = 30;        // claims of players gone this long are removed

    /** A block that stays usable even on someone else's claim, unless the player is sneaking. */
    private static boolean publicBlock(BlockState st) {
        // Beds, doors, trapdoors and fence gates are matched by tag, so every wood or color
        // variant counts. The other blocks are single blocks compared by identity.
        Block b = st.getBlock();
        return b == Blocks.CRAFTING_TABLE || b == Blocks.ENDER_CHEST || b == Blocks.ENCHANTING_TABLE
                || b == Blocks.STONECUTTER || b == Blocks.CARTOGRAPHY_TABLE
                || b == Blocks.SMITHING_TABLE || b == Blocks.GRINDSTONE || b == Blocks.LOOM
                || b == Blocks.BELL || st.is(BlockTags.DOORS) || st.is(BlockTags.TRAPDOORS)
                || st.is(BlockTags.FENCE_GATES) || st.is(BlockTags.BEDS);
    }

    /**
     * No instances; everything is static.
     */
    private Regions() {
    }

    /**
     * Stored as a boolean in the item's custom data and read back by isWand. Any item carrying
     * this tag acts as the wand, whatever its type or name.
     */
    public static final String WAND = "lanvanix_region_wand";       // custom data key of the admin region wand
    public static final String CLAIM_WAND = "lanvanix_claim_wand";  // free player claims
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keyed by lower-case area name: admin areas use the bare name, and claims use owner:name from
     * key. It is not final because load swaps in a whole new map. Insertion order fixes the order
     * of /region list and decides which area at returns when areas overlap.
     */
    private static Map<String, Region> REGIONS = new LinkedHashMap<>();
    /**
     * Per player UUID, a two-slot array: index 0 is corner 1 (left-click) and index 1 is corner 2
     * (right-click). The entry is removed once an area is created from it.
     */
    private static final Map<UUID, BlockPos[]> SEL = new HashMap<>();
    /**
     * Last time, in epoch ms, that a denial overlay was shown to each player; deny reads and
     * updates it.
     */
    private static final Map<UUID, Long> LAST_MSG = new HashMap<>(); // "protected" message rate-limit per player
    /**
     * Set on server start. Until then file() cannot resolve a path and save does nothing.
     */
    private static MinecraftServer server;
    /**
     * Set when a saved file could neither be read nor copied aside, so save leaves it untouched.
     */
    private static boolean keepFile;

    /**
     * Registers every hook. Call it once during mod setup, before the server starts, so that
     * SERVER_STARTED can load the saved areas.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            // load runs before expire so that expiry works on the saved claims rather than on an
            // empty map.
            load();
            expire();
        });

        // Wand left-click = corner 1 (cancel break).
        AttackBlockCallback.EVENT.register((p, level, hand, pos, dir) -> {
            // Protection is decided on the server only; passing on the client leaves the decision
            // to the server.
            if (level.isClientSide()) return InteractionResult.PASS;
            boolean claimWand = isClaimWand(p.getMainHandItem());
            // The region wand acts only for operators. Anyone else holding it breaks blocks
            // normally, subject to protection.
            boolean adminWand = isWand(p.getMainHandItem()) && admin(p);
            if (!claimWand && !adminWand) return InteractionResult.PASS;
            corner(p, 0, pos);
            // FAIL cancels the attack, so marking a corner never starts breaking the block, even
            // inside someone else's area.
            return InteractionResult.FAIL;
        });

        // Right-click: wand = corner 2, protected area = block actions inside.
        UseBlockCallback.EVENT.register((p, level, hand, hit) -> {
            if (level.isClientSide()) return InteractionResult.PASS;
            BlockPos pos = hit.getBlockPos();
            boolean claimWand = isClaimWand(p.getItemInHand(hand));
            boolean adminWand = isWand(p.getItemInHand(hand)) && admin(p);
            if (claimWand || adminWand) {
                // The callback can fire for each hand. Corner 2 is taken only from the main hand;
                // a wand in the off hand just cancels the click.
                if (hand == InteractionHand.MAIN_HAND) corner(p, 1, pos);
                return InteractionResult.FAIL;
            }
            // Owners, members, operators and unprotected spots return here, which leaves vanilla
            // behaviour untouched.
            if (!blocked(p, level, pos)) return InteractionResult.PASS;
            // Someone else's claim: public blocks (beds, benches...) still just work —
            // only sneaking into them is blocked. Anything that changes the world stays sealed.
            if (publicBlock(level.getBlockState(pos)) && !p.isSecondaryUseActive()) return InteractionResult.PASS;
            deny(p);
            return InteractionResult.FAIL;
        });

        // Runs before the block is removed; returning false keeps the block in place.
        PlayerBlockBreakEvents.BEFORE.register((level, p, pos, state, be) -> {
            if (!blocked(p, level, pos)) return true;
            deny(p);
            return false;
        });

        // Buckets, lighters, fire charges, boats, end crystals and spawn eggs on foreign land.
        UseItemCallback.EVENT.register((p, level, hand) -> {
            if (level.isClientSide()) return InteractionResult.PASS;
            ItemStack s = p.getItemInHand(hand);
            // Only these item kinds are checked. Any other held item is used normally, even inside
            // a foreign area.
            boolean risky = s.getItem() instanceof net.minecraft.world.item.BucketItem
                    || s.is(Items.FLINT_AND_STEEL) || s.is(Items.FIRE_CHARGE)
                    || s.getItem() instanceof net.minecraft.world.item.BoatItem
                    || s.is(Items.END_CRYSTAL)
                    || s.getItem() instanceof net.minecraft.world.item.SpawnEggItem;
            // Tested at the block the player stands on, since this callback carries no target
            // position. A player standing outside every area passes.
            if (!risky || !blocked(p, level, p.blockPosition())) return InteractionResult.PASS;
            deny(p);
            return InteractionResult.FAIL;
        });

        // Paintings, item frames, armor stands and chest minecarts/boats:
        // they'd let anyone take things from a claim. Entities always sit on a block,
        // so the same claim check applies.
        UseEntityCallback.EVENT.register((p, level, hand, e, hit) -> guardEntity(p, level, e));
        // Attacks go through the same check, so hitting a frame or armor stand to knock its item
        // loose is also denied.
        AttackEntityCallback.EVENT.register((p, level, hand, e, hit) -> guardEntity(p, level, e));
        // Both join and leave refresh lastSeen, so the expiry clock counts from when the owner
        // last logged off.
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.JOIN.register(Regions::seen);
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.LEAVE.register(Regions::seen);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(s -> {
            // At 20 ticks per second, 72000 ticks is one hour. The offset of 600 runs the first
            // pass 30 seconds after start instead of on tick 0.
            if (s.getTickCount() % 72000 == 600) expire(); // hourly-ish housekeeping
        });

        // There is no requires() filter here, so every player gets /claim, /trust and /untrust,
        // and operator bypasses are applied inside claimCreate. getPlayerOrException makes these
        // commands fail when run without a player.
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) -> {
            // Free player claims — no OP needed
            dispatcher.register(Commands.literal("claim")
                .executes(ctx -> claimHelp(ctx.getSource()))
                .then(Commands.literal("wand").executes(ctx -> { giveClaimWand(ctx.getSource().getPlayerOrException()); return 1; }))
                .then(Commands.literal("create")
                    .executes(ctx -> claimCreate(ctx.getSource().getPlayerOrException(), null))
                    .then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> claimCreate(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("list").executes(ctx -> claimList(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("here").executes(ctx -> claimHere(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("delete")
                    .then(Commands.argument("name", StringArgumentType.word()).suggests(Regions::myClaims)
                        .executes(ctx -> claimDelete(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name"))))));
            // /trust <player> applies to all of the caller's claims; with a claim label it applies
            // to that one claim.
            dispatcher.register(Commands.literal("trust")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(ctx -> trust(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player"), null, true))
                    .then(Commands.argument("claim", StringArgumentType.word()).suggests(Regions::myClaims)
                        .executes(ctx -> trust(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "claim"), true)))));
            dispatcher.register(Commands.literal("untrust")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(ctx -> trust(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player"), null, false))
                    .then(Commands.argument("claim", StringArgumentType.word()).suggests(Regions::myClaims)
                        .executes(ctx -> trust(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "claim"), false)))));
        });

        // Registered separately, with the gamemaster permission on the root node, so non-operators
        // can neither run nor see any /region subcommand.
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) ->
            dispatcher.register(Commands.literal("region")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(ctx -> help(ctx.getSource()))
                .then(Commands.literal("wand").executes(ctx -> {
                    giveWand(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("create")
                    .then(Commands.argument("name", StringArgumentType.word())
                        .executes(Regions::create)))
                .then(Commands.literal("delete")
                    .then(Commands.argument("name", StringArgumentType.word()).suggests(Regions::names)
                        .executes(ctx -> {
                            // Lower-cased because keys are stored in lower case, so a mixed-case
                            // name still finds its area.
                            String n = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
                            // Map.remove returns null when nothing was stored under the key, which
                            // doubles as the existence check.
                            if (REGIONS.remove(n) == null) return fail(ctx.getSource(), "No area called " + n);
                            save();
                            ctx.getSource().sendSuccess(() -> Component.literal("Area " + n + " removed").withStyle(ChatFormatting.YELLOW), true);
                            return 1;
                        })))
                .then(Commands.literal("list").executes(ctx -> {
                    // Returning 0 through fail marks the command as unsuccessful for Brigadier.
                    if (REGIONS.isEmpty()) return fail(ctx.getSource(), "No protected areas yet. /region wand to start.");
                    for (var e : REGIONS.entrySet()) {
                        Region r = e.getValue();
                        // Claims show the owner's display name. The dimension prefix is stripped,
                        // so minecraft:the_nether prints as the_nether.
                        ctx.getSource().sendSuccess(() -> Component.literal("■ " + e.getKey()
                                + (r.owner != null ? " [claim of " + r.ownerName + "]" : "") + "  "
                                + r.dim.replace("minecraft:", "") + "  x " + r.x1 + ".." + r.x2
                                + "  z " + r.z1 + ".." + r.z2 + "  (" + r.members.size() + " allowed)").withStyle(ChatFormatting.AQUA), false);
                    }
                    return 1;
                }))
                .then(Commands.literal("info")
                    .then(Commands.argument("name", StringArgumentType.word()).suggests(Regions::names)
                        .executes(ctx -> {
                            String n = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
                            Region r = REGIONS.get(n);
                            if (r == null) return fail(ctx.getSource(), "No area called " + n);
                            // Sizes are inclusive: x1 = -2 and x2 = 5 give 8 columns.
                            ctx.getSource().sendSuccess(() -> Component.literal(n + ": x " + r.x1 + ".." + r.x2 + ", z " + r.z1 + ".." + r.z2
                                    + " (" + (r.x2 - r.x1 + 1) + " × " + (r.z2 - r.z1 + 1) + ")  allowed: "
                                    + (r.members.isEmpty() ? "only admins" : String.join(", ", r.members))).withStyle(ChatFormatting.AQUA), false);
                            return 1;
                        })))
                .then(Commands.literal("add")
                    .then(Commands.argument("name", StringArgumentType.word()).suggests(Regions::names)
                        .then(Commands.argument("player", StringArgumentType.word())
                            .executes(ctx -> member(ctx, true)))))
                .then(Commands.literal("remove")
                    .then(Commands.argument("name", StringArgumentType.word()).suggests(Regions::names)
                        .then(Commands.argument("player", StringArgumentType.word())
                            .executes(ctx -> member(ctx, false)))))));
    }

    /**
     * Suggests every key in REGIONS, claim keys included.
     */
    private static CompletableFuture<Suggestions> names(CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        for (String n : REGIONS.keySet()) b.suggest(n);
        return b.buildFuture();
    }

    private static int help(CommandSourceStack src) {
        String[] lines = {
                "Protected areas:",
                "/region wand  – get the Region Wand",
                "  left-click a block = corner 1, right-click = corner 2",
                "/region create <name>  – protect the marked area (bottom to sky)",
                "/region add <name> <player>  /region remove <name> <player>",
                "/region list  /region info <name>  /region delete <name>"};
        for (String l : lines) src.sendSuccess(() -> Component.literal(l).withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Shared error path: sends the text as a failure and returns 0, the Brigadier result for an
     * unsuccessful command.
     */
    private static int fail(CommandSourceStack src, String msg) {
        src.sendFailure(Component.literal(msg));
        return 0;
    }

    /**
     * Turns the caller's marked corners into an admin area in the caller's current dimension, not
     * the dimension where the corners were clicked.
     */
    private static int create(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        String n = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        BlockPos[] s = SEL.get(p.getUUID());
        // Both corners must be set. A half-finished selection is kept, so the missing corner can
        // still be added.
        if (s == null || s[0] == null || s[1] == null)
            return fail(ctx.getSource(), "Mark both corners with the Region Wand first (/region wand).");
        // Reusing an existing name moves that area to the new bounds and keeps its members and
        // owner fields. A new name gets a fresh Region with no owner, which expire never removes.
        Region r = REGIONS.getOrDefault(n, new Region());
        r.dim = p.level().dimension().identifier().toString();
        // Corners are sorted so that x1 <= x2 and z1 <= z2. For example, corners (5, -3) and (-2,
        // 8) give x -2..5 and z -3..8, an 8 × 12 area.
        r.x1 = Math.min(s[0].getX(), s[1].getX());
        r.x2 = Math.max(s[0].getX(), s[1].getX());
        r.z1 = Math.min(s[0].getZ(), s[1].getZ());
        r.z2 = Math.max(s[0].getZ(), s[1].getZ());
        // Unlike claims, no overlap or size check is made here, so an admin area may cover
        // existing claims.
        REGIONS.put(n, r);
        save();
        // Clearing the selection means the next area needs fresh corners.
        SEL.remove(p.getUUID());
        ctx.getSource().sendSuccess(() -> Component.literal("✔ Area " + n + " protected: " + (r.x2 - r.x1 + 1) + " × "
                + (r.z2 - r.z1 + 1) + " blocks. Add trusted players: /region add " + n + " <player>")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Add and remove share the argument parsing. Adding an existing name is a silent success,
     * while removing an absent name fails with 0 and saves nothing.
     */
    private static int member(CommandContext<CommandSourceStack> ctx, boolean add) {
        String n = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        String who = StringArgumentType.getString(ctx, "player").toLowerCase(Locale.ROOT);
        Region r = REGIONS.get(n);
        if (r == null) return fail(ctx.getSource(), "No area called " + n);
        if (add) {
            // The contains guard keeps the list free of duplicates, so a single remove fully
            // revokes access.
            if (!r.members.contains(who)) r.members.add(who);
        } else if (!r.members.remove(who))
            return fail(ctx.getSource(), who + " isn't on the list of " + n);
        save();
        ctx.getSource().sendSuccess(() -> Component.literal(add
                ? "✔ " + who + " can now build in " + n
                : "✖ " + who + " removed from " + n).withStyle(add ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
        return 1;
    }

    // ---- free player claims -------------------------------------------------

    /** claim names are "<owner>:<name>" so everyone gets their own namespace */
    private static String key(ServerPlayer p, String name) {
        // Lower-case profile name plus lower-case label: player Steve with label Farm gives
        // steve:farm. Brigadier word() arguments cannot contain ':', so names created through
        // /region never take this shape.
        return p.getGameProfile().name().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT);
    }

    /**
     * Matches on the owner UUID string, not on the name in the key. Admin areas, whose owner is
     * null, are never included.
     */
    private static List<Map.Entry<String, Region>> claimsOf(ServerPlayer p) {
        String id = p.getUUID().toString();
        List<Map.Entry<String, Region>> out = new ArrayList<>();
        for (var e : REGIONS.entrySet()) if (id.equals(e.getValue().owner)) out.add(e);
        return out;
    }

    private static CompletableFuture<Suggestions> myClaims(CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        // A console source has no player, so nothing is suggested.
        if (c.getSource().getPlayer() != null) for (var e : claimsOf(c.getSource().getPlayer())) b.suggest(e.getValue().label);
        return b.buildFuture();
    }

    private static void say(ServerPlayer p, String s, ChatFormatting c) {
        p.sendSystemMessage(Component.literal(s).withStyle(c));
    }

    private static int claimHelp(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        say(p, "⛨ Claim your land (free, up to " + MAX_CLAIMS + " claims, each up to " + MAX_SIDE + " × " + MAX_SIDE + "):", ChatFormatting.GOLD);
        say(p, "1. /claim wand  – get the Claim Shovel", ChatFormatting.AQUA);
        say(p, "2. left-click a block = corner 1, right-click a block = corner 2", ChatFormatting.AQUA);
        say(p, "3. /claim create <name>  – done! Nobody else can build or open your chests there", ChatFormatting.AQUA);
        say(p, "/trust <player>  /untrust <player>  /claim list  /claim here  /claim delete <name>", ChatFormatting.GRAY);
        say(p, "At least " + SPAWN_GAP + " blocks from the Guild basecamp. Claims of players gone " + EXPIRE_DAYS + " days are removed.", ChatFormatting.GRAY);
        return 1;
    }

    /**
     * Checks run in a fixed order: selection, name, count, size, overlap, spawn distance. The
     * first failure messages the player and returns 0 without touching REGIONS or the selection,
     * so the player can adjust the corners and retry.
     */
    private static int claimCreate(ServerPlayer p, String name) {
        BlockPos[] s = SEL.get(p.getUUID());
        if (s == null || s[0] == null || s[1] == null) {
            say(p, "Mark two corners with the Claim Shovel first (/claim wand).", ChatFormatting.RED);
            return 0;
        }
        var mine = claimsOf(p);
        // The default label counts existing claims, so a player with one claim gets land2.
        if (name == null || name.isEmpty()) name = "land" + (mine.size() + 1);
        // Allows 1 to 20 letters, digits, underscores or hyphens; anything else is refused before
        // it becomes part of a key.
        if (!name.matches("[A-Za-z0-9_\\-]{1,20}")) {
            say(p, "Use a short name: letters, numbers, _ or -", ChatFormatting.RED);
            return 0;
        }
        String k = key(p, name);
        // Re-creating an existing label resizes that claim, so it doesn't count against
        // MAX_CLAIMS.
        boolean replace = REGIONS.containsKey(k);
        if (!replace && mine.size() >= MAX_CLAIMS && !admin(p)) {
            say(p, "You already have " + MAX_CLAIMS + " claims. Delete one first (/claim delete <name>).", ChatFormatting.RED);
            return 0;
        }
        int x1 = Math.min(s[0].getX(), s[1].getX()), x2 = Math.max(s[0].getX(), s[1].getX());
        int z1 = Math.min(s[0].getZ(), s[1].getZ()), z2 = Math.max(s[0].getZ(), s[1].getZ());
        // Side lengths are inclusive: corners at x 10 and 57 give w = 48, the largest allowed.
        int w = x2 - x1 + 1, l = z2 - z1 + 1;
        if (!admin(p) && (w > MAX_SIDE || l > MAX_SIDE)) {
            say(p, "Too big: " + w + " × " + l + ". Each side can be at most " + MAX_SIDE + ".", ChatFormatting.RED);
            return 0;
        }
        if (w < MIN_SIDE || l < MIN_SIDE) {
            say(p, "Too small: at least " + MIN_SIDE + " × " + MIN_SIDE + ".", ChatFormatting.RED);
            return 0;
        }
        String d = p.level().dimension().identifier().toString();
        // Uses the sorted bounds and the caller's current dimension.
        for (var e : REGIONS.entrySet()) { // don't overlay other people's land (or guild areas)
            // The claim being replaced is skipped, so it can be moved onto ground that overlaps
            // its own old bounds.
            if (e.getKey().equals(k)) continue;
            if (e.getValue().intersects(d, x1, z1, x2, z2)) {
                Region o = e.getValue();
                say(p, "That overlaps " + (o.owner != null ? o.ownerName + "'s land" : "a protected area (" + e.getKey() + ")") + ".", ChatFormatting.RED);
                return 0;
            }
        }
        GachaStore.Settings st = GachaStore.settings();
        // Skipped when no spawn dimension is set (empty string) or when the claim is in another
        // dimension.
        if (!admin(p) && !st.spawnDim.isEmpty() && st.spawnDim.equals(d)) {
            // Clamps the spawn point into the rectangle to find the claim's nearest block; a spawn
            // inside the claim gives dist 0. Example: spawn (0, 0) and claim x 100..140, z -10..20
            // give nearest point (100, 0) and dist 100, which is rejected.
            double cx = Math.max(x1, Math.min(st.spawnX, x2)), cz = Math.max(z1, Math.min(st.spawnZ, z2));
            double dist = Math.hypot(cx - st.spawnX, cz - st.spawnZ);
            if (dist < SPAWN_GAP) {
                say(p, "Too close to the Guild basecamp (" + (int) dist + " blocks). Claims must be " + SPAWN_GAP + "+ blocks away.", ChatFormatting.RED);
                return 0;
            }
        }
        // A replaced claim keeps its trusted members; every other field is rewritten.
        Region r = REGIONS.getOrDefault(k, new Region());
        r.dim = d;
        r.x1 = x1; r.x2 = x2; r.z1 = z1; r.z2 = z2;
        r.owner = p.getUUID().toString();
        r.ownerName = p.getGameProfile().name();
        r.label = name;
        // Creation counts as being seen and starts the expiry clock.
        r.lastSeen = System.currentTimeMillis();
        REGIONS.put(k, r);
        save();
        // The selection is consumed only on success.
        SEL.remove(p.getUUID());
        say(p, "✔ Your land \"" + name + "\" is claimed: " + w + " × " + l + " blocks. Let friends build: /trust <player>", ChatFormatting.GREEN);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.6f);
        return 1;
    }

    /**
     * Lists only the caller's own claims, found by owner UUID, with sizes and trusted names.
     */
    private static int claimList(ServerPlayer p) {
        var mine = claimsOf(p);
        if (mine.isEmpty()) {
            say(p, "You have no land yet. /claim to see how.", ChatFormatting.GRAY);
            return 1;
        }
        say(p, "Your land (" + mine.size() + " / " + MAX_CLAIMS + "):", ChatFormatting.GOLD);
        for (var e : mine) {
            Region r = e.getValue();
            say(p, "■ " + r.label + "  x " + r.x1 + ".." + r.x2 + "  z " + r.z1 + ".." + r.z2
                    + "  (" + (r.x2 - r.x1 + 1) + " × " + (r.z2 - r.z1 + 1) + ")"
                    + (r.members.isEmpty() ? "" : "  trusted: " + String.join(", ", r.members)), ChatFormatting.AQUA);
        }
        return 1;
    }

    private static int claimHere(ServerPlayer p) {
        // Reports the first area in REGIONS that contains the player's column. at returns a key
        // taken from the map, so the get below finds it.
        String n = at(p.level(), p.blockPosition());
        if (n == null) {
            say(p, "Nobody owns this place. You can claim it (/claim).", ChatFormatting.GRAY);
            return 1;
        }
        Region r = REGIONS.get(n);
        say(p, r.owner != null ? "This is " + r.ownerName + "'s land (" + r.label + ")" : "This is a protected area: " + n, ChatFormatting.AQUA);
        return 1;
    }

    private static int claimDelete(ServerPlayer p, String name) {
        // Looks only in the caller's own namespace, so one player cannot delete another player's
        // claim by label. The owner check also requires the stored UUID to be the caller's.
        Region r = REGIONS.get(key(p, name));
        if (r == null || !p.getUUID().toString().equals(r.owner)) {
            say(p, "You have no land called " + name, ChatFormatting.RED);
            return 0;
        }
        REGIONS.remove(key(p, name));
        save();
        say(p, "Land \"" + name + "\" is no longer claimed.", ChatFormatting.YELLOW);
        return 1;
    }

    /**
     * With claim null, every claim of the caller is updated; otherwise only claims whose label
     * matches, ignoring case. n counts matched claims, so an unknown label fails and saves
     * nothing. Untrusting a name that isn't listed still counts as a match and succeeds.
     */
    private static int trust(ServerPlayer p, String who, String claim, boolean add) {
        who = who.toLowerCase(Locale.ROOT);
        var mine = claimsOf(p);
        if (mine.isEmpty()) {
            say(p, "You have no land yet. /claim to see how.", ChatFormatting.RED);
            return 0;
        }
        int n = 0;
        for (var e : mine) {
            Region r = e.getValue();
            if (claim != null && !claim.equalsIgnoreCase(r.label)) continue;
            if (add) { if (!r.members.contains(who)) r.members.add(who); }
            else r.members.remove(who);
            n++;
        }
        if (n == 0) {
            say(p, "You have no land called " + claim, ChatFormatting.RED);
            return 0;
        }
        save();
        say(p, add ? "✔ " + who + " can now build and open chests on " + (claim == null ? "all your land" : claim)
                   : "✖ " + who + " can no longer build on " + (claim == null ? "your land" : claim),
                add ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
        return 1;
    }

    /** owner joined or left: refresh lastSeen on all of their claims */
    private static void seen(ServerPlayer p) {
        String id = p.getUUID().toString();
        boolean any = false;
        for (Region r : REGIONS.values()) if (id.equals(r.owner)) { r.lastSeen = System.currentTimeMillis(); any = true; }
        if (any) save();
    }

    private static void expire() {
        // Days become milliseconds as a long: 30 × 86,400,000 = 2,592,000,000, which would
        // overflow an int, hence the L.
        long cut = System.currentTimeMillis() - EXPIRE_DAYS * 86_400_000L;
        // Removes only player claims (owner set) with a real timestamp older than the cutoff;
        // admin areas and claims with lastSeen 0 are kept.
        boolean changed = REGIONS.values().removeIf(r -> r.owner != null && r.lastSeen > 0 && r.lastSeen < cut);
        if (changed) save();
    }

    // ---- checks ------------------------------------------------------------

    private static boolean admin(Player p) {
        // The pattern match means only a ServerPlayer can count as an operator; any other Player
        // gets false.
        return p instanceof ServerPlayer sp && sp.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * True when at least one area exists.
     */
    public static boolean any() {
        return !REGIONS.isEmpty();
    }

    /** name of the area at this position (in this level's dimension), or null */
    public static String at(Level level, BlockPos pos) {
        // When areas overlap, the first match in insertion order wins.
        String d = level.dimension().identifier().toString();
        for (var e : REGIONS.entrySet()) if (e.getValue().contains(d, pos.getX(), pos.getZ())) return e.getKey();
        return null;
    }

    public static boolean blocked(Player p, Level level, BlockPos pos) {
        // Cheap exits come first: client side, no areas at all, or an operator.
        if (level.isClientSide() || REGIONS.isEmpty() || admin(p)) return false;
        String d = level.dimension().identifier().toString();
        String name = p.getGameProfile().name().toLowerCase(Locale.ROOT);
        String uuid = p.getUUID().toString();
        // A position is blocked if any covering area has neither the player's lower-case name
        // among its members nor the player's UUID as owner. Being trusted in one overlapping area
        // does not unlock another.
        for (Region r : REGIONS.values())
            if (r.contains(d, pos.getX(), pos.getZ()) && !r.members.contains(name) && !uuid.equals(r.owner))
                return true;
        return false;
    }

    /**
     * Only hanging decorations, armor stands and container vehicles are guarded; other entities,
     * such as mobs, can be hit and used freely. The entity's own block position decides which area
     * applies.
     */
    private static InteractionResult guardEntity(Player p, Level level, net.minecraft.world.entity.Entity e) {
        if (level.isClientSide()) return InteractionResult.PASS;
        boolean deco = e instanceof net.minecraft.world.entity.decoration.HangingEntity // paintings, item frames
                || e instanceof net.minecraft.world.entity.decoration.ArmorStand
                || e instanceof net.minecraft.world.entity.vehicle.ContainerEntity;      // minecarts with chests, boats with chests
        if (!deco || !blocked(p, level, e.blockPosition())) return InteractionResult.PASS;
        deny(p);
        return InteractionResult.FAIL;
    }

    private static void deny(Player p) {
        if (!(p instanceof ServerPlayer sp)) return;
        long now = System.currentTimeMillis();
        Long last = LAST_MSG.get(sp.getUUID());
        // A 1500 ms throttle per player, since the attack and use events fire repeatedly while a
        // button is held.
        if (last != null && now - last < 1500) return; // not every single swing spams the actionbar
        LAST_MSG.put(sp.getUUID(), now);
        // Names the area the player stands in, not the one targeted. Outside any area the suffix
        // is empty.
        String n = at(sp.level(), sp.blockPosition());
        Region r = n == null ? null : REGIONS.get(n);
        String who = r == null ? "" : (r.owner != null ? " (" + r.ownerName + "'s land)" : " (" + n + ")");
        // Shown as an overlay (action bar) message instead of chat.
        sp.sendOverlayMessage(Component.literal("⛨ This area is protected" + who)
                .withStyle(ChatFormatting.RED));
    }

    // ---- wand & marking -----------------------------------------------------

    private static boolean isWand(ItemStack s) {
        if (s.isEmpty()) return false;
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        // Reads a copy of the custom data, so checking never changes the stack. A missing key
        // counts as false.
        return d != null && d.copyTag().getBooleanOr(WAND, false);
    }

    private static boolean isClaimWand(ItemStack s) {
        if (s.isEmpty()) return false;
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d != null && d.copyTag().getBooleanOr(CLAIM_WAND, false);
    }

    /**
     * Adds a golden shovel tagged CLAIM_WAND. If the inventory is full, it is dropped at the
     * player's feet with no pickup delay so it can be grabbed at once.
     */
    private static void giveClaimWand(ServerPlayer p) {
        ItemStack s = new ItemStack(Items.GOLDEN_SHOVEL);
        CompoundTag t = new CompoundTag();
        t.putBoolean(CLAIM_WAND, true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        s.set(DataComponents.CUSTOM_NAME, Component.literal("Claim Shovel").withStyle(ChatFormatting.GOLD));
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        if (!p.getInventory().add(s)) {
            ItemEntity ie = new ItemEntity(p.level(), p.getX(), p.getY() + 0.5, p.getZ(), s);
            ie.setNoPickUpDelay();
            p.level().addFreshEntity(ie);
        }
        p.sendSystemMessage(Component.literal("Claim Shovel: left-click a block = corner 1, right-click a block = corner 2, then /claim create <name>")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Same as giveClaimWand, but with a golden hoe tagged WAND, the tag isWand checks.
     */
    private static void giveWand(ServerPlayer p) {
        ItemStack s = new ItemStack(Items.GOLDEN_HOE);
        CompoundTag t = new CompoundTag();
        t.putBoolean(WAND, true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        s.set(DataComponents.CUSTOM_NAME, Component.literal("Region Wand").withStyle(ChatFormatting.GOLD));
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        if (!p.getInventory().add(s)) {
            ItemEntity ie = new ItemEntity(p.level(), p.getX(), p.getY() + 0.5, p.getZ(), s);
            ie.setNoPickUpDelay();
            p.level().addFreshEntity(ie);
        }
        p.sendSystemMessage(Component.literal("Region Wand: left-click a block = corner 1, right-click a block = corner 2, then /region create <name>")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Records corner i (0 or 1) for the player and echoes it. Once both corners exist, the message
     * also shows the inclusive size and the create command that fits the wand in the main hand.
     */
    private static void corner(Player p, int i, BlockPos pos) {
        BlockPos[] s = SEL.computeIfAbsent(p.getUUID(), k -> new BlockPos[2]);
        // A repeat click on the same block stores nothing and sends no message, so a held-down
        // click doesn't flood chat.
        if (pos.equals(s[i])) return;
        // immutable() stores a fixed copy, in case the event passed a mutable position that
        // changes later.
        s[i] = pos.immutable();
        String size = s[0] != null && s[1] != null
                ? "  ·  " + (Math.abs(s[0].getX() - s[1].getX()) + 1) + " × "
                    + (Math.abs(s[0].getZ() - s[1].getZ()) + 1)
                    + (isClaimWand(p.getMainHandItem()) ? " → /claim create <name>" : " → /region create <name>")
                : "";
        if (p instanceof ServerPlayer sp)
            sp.sendSystemMessage(Component.literal("Corner " + (i + 1) + ": " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + size)
                    .withStyle(ChatFormatting.AQUA));
    }

    // ---- persistence --------------------------------------------------------

    private static Path file() {
        // Resolves against the world save root, so each world has its own file.
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("ziellskills").resolve("regions.json");
    }

    /**
     * Replaces REGIONS wholesale. A missing file means no areas, and any read or parse error is
     * logged and also leaves an empty map instead of stopping startup.
     */
    private static void load() {
        keepFile = false;
        try {
            Path f = file();
            if (!Files.exists(f)) {
                REGIONS = new LinkedHashMap<>();
                return;
            }
            Map<String, Region> m = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, Region>>() {}.getType());
            REGIONS = m == null ? new LinkedHashMap<>() : m;
            // An entry whose members comes back null gets an empty list, so later contains and add
            // calls don't fail.
            for (Region r : REGIONS.values()) if (r.members == null) r.members = new ArrayList<>();
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: couldn't read regions.json", e);
            try {
                Path f = file();
                Files.copy(f, f.resolveSibling("regions.json.broken-" + System.currentTimeMillis()));
            } catch (IOException ex) {
                LanvanixSkills.LOGGER.error("Lanvanix Skills: couldn't copy regions.json aside, it won't be overwritten", ex);
                keepFile = true;
            }
            REGIONS = new LinkedHashMap<>();
        }
    }

    private static void save() {
        // Before SERVER_STARTED there is no world path, so changes stay in memory only.
        if (server == null || keepFile) return;
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            // Writes the whole map each time as pretty-printed JSON. An I/O error is logged and
            // the in-memory state stays as it is.
            Files.writeString(f, GSON.toJson(REGIONS), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: couldn't save regions.json", e);
        }
    }
}
