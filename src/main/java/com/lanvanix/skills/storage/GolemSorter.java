/*
 * Runs a sign-labeled chest sorting system around copper golems on the server. Each server tick
 * goes through tick: on even ticks every known golem tries to stow the item in its main hand, and
 * on one tick in ten the golem list is rebuilt and work moves stacks out of input chests, moves
 * misplaced stacks between labeled chests and sometimes re-sorts chest contents. scan is the
 * shared starting point of every action: it classifies nearby chests and barrels using the sign
 * text read through readLabels and Category.parse, and every placement then goes through
 * Category.of, pick, hasRoom and insert. Per-golem switches live in a UUID map that is read from a
 * text file on first use and rewritten on each toggle. /storage setup keeps a per-player timestamp
 * so the sort that empties all plain chests only runs on a confirm within 60 seconds of seeing the
 * plan.
 */
package com.lanvanix.skills.storage;

import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.menu.ServerMenus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/** The Copper Golem storage brain: chests are labeled with signs, the golem carries items into them. */
public final class GolemSorter {
    /**
     * Half-width of the search box in X and Z around the golem's block: scan compares absolute
     * offsets with it, so the box is 33 blocks across. The same value bounds the golem search for
     * /golem and setup, and it appears in chat messages.
     */
    public static final int RANGE_XZ = 16;
    /**
     * Vertical half-height of the same box: a chest counts only if its Y is within 8 of the
     * golem's block Y.
     */
    public static final int RANGE_Y = 8;
    /**
     * A work round runs when the server tick count modulo this is 7. That is an odd tick, so it
     * never coincides with the even-tick held-item pass.
     */
    public static final int WORK_EVERY_TICKS = 10;
    /**
     * Budget of stacks moved out of input chests in one work round of one golem, shared across all
     * of its input chests.
     */
    public static final int STACKS_PER_SECOND = 8;
    /**
     * Budget of misplaced stacks moved between labeled chests in one work round of one golem.
     */
    public static final int FIX_PER_SECOND = 4;
    /**
     * Tidying runs on rounds whose round number (tick count / WORK_EVERY_TICKS) is a multiple of
     * this. With 10-tick rounds that is every 40 ticks.
     */
    public static final int TIDY_EVERY_ROUNDS = 4;

    /**
     * Holder of static state and helpers only.
     */
    private GolemSorter() {}

    /**
     * Registers the tick handler, the entity-use callback and the /golem and /storage command
     * trees. All other state sits in static fields that are filled lazily, so nothing else has to
     * run before the first tick.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(GolemSorter::tick);

        // Right-click a Copper Golem with an empty hand to open its menu.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // The use callback can fire once for each hand. Answering only the main hand keeps one
            // right-click to one menu, and every entity other than a copper golem passes straight
            // on.
            if (hand != InteractionHand.MAIN_HAND || !isGolem(entity))
                return InteractionResult.PASS;
            if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS; // holding item: leave it alone
            if (!(player instanceof ServerPlayer)) return InteractionResult.PASS; // server opens the menu itself
            if (player instanceof ServerPlayer sp) {
                LanvanixSkills.LOGGER.info("Lanvanix Skills: {} opened a Copper Golem menu",
                        sp.getGameProfile().name());
                ServerMenus.openGolem(sp, entity);
            }
            // SUCCESS marks the click as handled, so the entity's normal interaction does not also
            // run.
            return InteractionResult.SUCCESS;
        });

        // /golem opens the menu for the golem nearest the player.
        // /storage prints how the sorter works.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The return value is the command's result count: 0 when no golem is within range, 1
            // after the menu opens.
            dispatcher.register(Commands.literal("golem").executes(ctx -> {
                // getPlayerOrException raises a command error for non-player sources such as the
                // console, so only players can run it.
                ServerPlayer p = ctx.getSource().getPlayerOrException();
                Entity g = nearestGolem(p.level(), p);
                if (g == null) {
                    p.sendSystemMessage(Component.literal("No Copper Golem within "
                            + RANGE_XZ + " blocks.").withStyle(ChatFormatting.RED));
                    return 0;
                }
                ServerMenus.openGolem(p, g);
                return 1;
            }));

            // Bare /storage prints help. /storage setup shows the plan and records the request.
            // /storage setup confirm runs the plan only if this player saw one in the last 60
            // seconds; otherwise it shows a new plan.
            dispatcher.register(Commands.literal("storage")
                    .then(Commands.literal("setup")
                            .executes(ctx -> setup(ctx.getSource().getPlayerOrException(), false))
                            .then(Commands.literal("confirm")
                                    .executes(ctx -> setup(ctx.getSource().getPlayerOrException(), true))))
                    .executes(ctx -> {
                        ctx.getSource().sendSystemMessage(Component.literal("✦ Copper Golem storage ✦")
                                .withStyle(ChatFormatting.GOLD));
                        ctx.getSource().sendSystemMessage(Component.literal(
                                "Put a sign on a chest/barrel with a category. The Copper Golem "
                                        + "moves items from copper chests (within " + RANGE_XZ
                                        + " blocks) into the right chests.")
                                .withStyle(ChatFormatting.GRAY));
                        // One line per category, with the first word capitalized as the sign label
                        // and then every accepted word. For example, WOOD prints "• [Wood]  or
                        // wood, woods, kayu".
                        for (Category c : Category.values())
                            ctx.getSource().sendSystemMessage(Component.literal(
                                    " • [" + cap(c.words[0]) + "]  ").withStyle(ChatFormatting.YELLOW)
                                    .append(Component.literal("or " + String.join(", ", c.words))
                                            .withStyle(ChatFormatting.WHITE)));
                        ctx.getSource().sendSystemMessage(Component.literal(
                                "One sign can list several, e.g. [Wood] [Stone]. Items with no chest go to [Misc].")
                                .withStyle(ChatFormatting.GRAY));
                        ctx.getSource().sendSystemMessage(Component.literal(
                                "Put [Input] on any normal chest and the golem empties it too, just like a copper chest.")
                                .withStyle(ChatFormatting.AQUA));
                        ctx.getSource().sendSystemMessage(Component.literal(
                                "Messy chests? Stand near the golem and type /storage setup: it sorts them all and puts the signs up itself.")
                                .withStyle(ChatFormatting.GREEN));
                        return 1;
                    }));
        });
    }

    /**
     * Upper-cases the first character and keeps the rest, so "misc" becomes "Misc". Callers pass
     * only the non-empty category words, since charAt(0) throws on an empty string.
     */
    private static String cap(String w) { return Character.toUpperCase(w.charAt(0)) + w.substring(1); }

    /**
     * Golems seen in the most recent work round. The list is cleared and refilled every 10 ticks,
     * and the even-tick held-item pass reuses it in between, which is why that pass checks again
     * whether each golem is removed or dead.
     */
    private static final List<Entity> GOLEMS = new ArrayList<>();

    /**
     * Runs at the end of every server tick on the server thread, which is the only place that
     * touches GOLEMS.
     */
    private static void tick(MinecraftServer server) {
        int t = server.getTickCount();
        // every other tick, golems stow the item they are holding
        if (t % 2 == 0) {
            // A golem spawned since the last work round is not in the list yet, so it starts
            // stowing only after one round has seen it.
            for (Entity golem : GOLEMS)
                if (!golem.isRemoved() && golem.isAlive() && !isOn(golem, GolemSorter.FLAG_OFF))
                    takeHeldItem((ServerLevel) golem.level(), golem);
        }
        // Worked timeline: t=7 is round 0, so both tidy and rust are true. t=17 is round 1 and
        // does not tidy. t=47 is round 4 and tidies again. The next rust round is t=607.
        if (t % WORK_EVERY_TICKS != 7) return;
        boolean tidy = (t / WORK_EVERY_TICKS % TIDY_EVERY_ROUNDS) == 0;
        // every 60 rounds, golems not flagged rusty are kept shiny
        boolean rust = (t / WORK_EVERY_TICKS % 60) == 0;

        // Refilling from every loaded level each round picks up new golems and drops unloaded or
        // dead ones without any event hooks.
        GOLEMS.clear();
        for (ServerLevel level : server.getAllLevels())
            for (Entity e : level.getAllEntities())
                if (e.isAlive() && isGolem(e)) GOLEMS.add(e);

        for (Entity golem : GOLEMS) {
            ServerLevel level = (ServerLevel) golem.level();
            // The keep-shiny upkeep runs before the off-switch check, so a golem switched off is
            // still kept shiny unless it has the rusty flag.
            if (rust && !isOn(golem, FLAG_RUSTY)) GolemRust.keepShiny(golem);
            if (isOn(golem, FLAG_OFF)) continue;
            // Tidying happens only on a tidy round and only if the golem lacks the no-tidy flag;
            // moving stacks happens every round.
            work(level, golem, tidy && !isOn(golem, FLAG_NO_TIDY));
        }
    }

    /**
     * Compares only the registry path and ignores the namespace, so an entity type from any
     * namespace whose path is "copper_golem" counts.
     */
    public static boolean isGolem(Entity e) {
        return "copper_golem".equals(
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath());
    }

    // Per-golem switches, keyed by entity UUID and saved to config/ziellskills/golems.txt.

    /** A golem with this does no sorting work. */
    public static final String FLAG_OFF = "zs_golem_off";
    /** Turns off the periodic tidying of labeled chests. */
    public static final String FLAG_NO_TIDY = "zs_golem_notidy";
    /** Leaves the golem to rust instead of keeping it shiny. */
    public static final String FLAG_RUSTY = "zs_golem_rusty";

    /**
     * Maps a golem UUID to its set of switch names. A missing key or an empty set means every
     * switch is off. Changes are written to disk only by toggle.
     */
    private static final java.util.Map<java.util.UUID, java.util.Set<String>> FLAGS = new java.util.HashMap<>();
    /**
     * Set before the file is read, so a read that fails is not retried on every later lookup.
     */
    private static boolean flagsLoaded = false;

    /**
     * The file sits under the loader's config directory and is resolved again on each call.
     */
    private static Path flagFile() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                .resolve("ziellskills").resolve("golems.txt");
    }

    /**
     * Each line holds a UUID and a comma-separated flag list, split on whitespace, so anything
     * after the second token is ignored. A UUID that appears twice keeps its last line, because
     * put replaces the earlier set.
     */
    private static void loadFlags() {
        flagsLoaded = true;
        try {
            Path f = flagFile();
            if (!Files.exists(f)) return;
            for (String line : Files.readAllLines(f)) {
                // Trimming first keeps leading spaces from producing an empty first token that
                // would fail as a UUID.
                String[] parts = line.trim().split("\\s+");
                // Blank lines and lines with a UUID but no flags are skipped.
                if (parts.length < 2) continue;
                try {
                    java.util.Set<String> set = new java.util.HashSet<>(
                            java.util.Arrays.asList(parts[1].split(",")));
                    FLAGS.put(java.util.UUID.fromString(parts[0]), set);
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (IOException ex) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not read golems.txt: {}", ex.toString());
        }
    }

    /**
     * Rewrites the whole file from the map on each call. Golems whose set is empty are left out,
     * so switching a golem's last flag off removes its line. A failed write is only logged, and
     * the map keeps the change for the running session.
     */
    private static void saveFlags() {
        try {
            Files.createDirectories(flagFile().getParent());
            StringBuilder sb = new StringBuilder();
            for (var e : FLAGS.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                sb.append(e.getKey()).append(' ').append(String.join(",", e.getValue())).append('\n');
            }
            Files.writeString(flagFile(), sb.toString());
        } catch (IOException ex) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not save golems.txt: {}", ex.toString());
        }
    }

    /**
     * The first query loads the file, so isOn works before any toggle has run.
     */
    public static boolean isOn(Entity golem, String flag) {
        if (!flagsLoaded) loadFlags();
        java.util.Set<String> set = FLAGS.get(golem.getUUID());
        return set != null && set.contains(flag);
    }

    /**
     * remove returns false when the flag is absent, and the flag is then added. Example: a set of
     * {zs_golem_off} toggled with FLAG_OFF becomes empty, and the next save leaves that golem out
     * of the file.
     */
    public static void toggle(Entity golem, String flag) {
        if (!flagsLoaded) loadFlags();
        java.util.Set<String> set = FLAGS.computeIfAbsent(golem.getUUID(), u -> new java.util.HashSet<>());
        if (!set.remove(flag)) set.add(flag);
        saveFlags();
    }

    /**
     * "Staying" is the NoAI flag of a Mob, and entities that are not Mobs never count as staying.
     * tick does not check this flag, so a staying golem still sorts.
     */
    public static boolean isStaying(Entity golem) {
        return golem instanceof net.minecraft.world.entity.Mob mob && mob.isNoAi();
    }

    /**
     * Flips NoAI for Mobs; for any other entity nothing happens.
     */
    public static void toggleStay(Entity golem) {
        if (golem instanceof net.minecraft.world.entity.Mob mob) mob.setNoAi(!mob.isNoAi());
    }

    /** Stow the item a golem is holding: a labeled chest for its category (or [Misc]),
        else any input chest with room. With no room anywhere he keeps it. */
    private static void takeHeldItem(ServerLevel level, Entity golem) {
        // Only living entities have equipment slots to hold an item.
        if (!(golem instanceof net.minecraft.world.entity.LivingEntity living)) return;
        net.minecraft.world.item.ItemStack held = living.getItemBySlot(
                net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        if (held.isEmpty()) return; // already empty -> leave him wandering, don't re-scan
        // Scans around the golem's current block, so the chests it can reach change as it wanders.
        var scan = scan(level, golem.blockPosition());
        // With no labeled chest in range nothing is attempted, not even the input-chest fallback.
        if (scan.labeled().isEmpty()) return;
        Category cat = Category.of(held);
        // from is null because the item is not in any chest yet, so every labeled chest is a
        // candidate.
        Storage target = pick(scan.labeled(), null, cat, held);
        // Fallback when no labeled or [Misc] chest has room: the first source chest in scan order
        // that has room.
        if (target == null) for (Storage src : scan.sources())
            if (hasRoom(src.container(), held)) { target = src; break; }
        if (target == null) return; // no room anywhere -> he keeps it
        // insert changes the stack it is given, so a copy goes in and the remainder goes back to
        // the hand. For example, if 40 of 64 fit, the golem keeps 24.
        net.minecraft.world.item.ItemStack rest = insert(target.container(), held.copy());
        target.container().setChanged();
        living.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, rest);
        effects(level, golem, target.pos());
    }

    /** Sorter storage near a pos: input chests first, then labeled ones. */
    public static java.util.List<net.minecraft.world.Container> storageNear(
            ServerLevel level, BlockPos pos) {
        // Order of the result: every source (chests labeled [Input] and unlabeled copper chests),
        // then every labeled chest. Plain chests are left out.
        Scan scan = scan(level, pos);
        java.util.List<net.minecraft.world.Container> out = new ArrayList<>();
        for (Storage st : scan.sources()) out.add(st.container());
        for (Storage st : scan.labeled()) out.add(st.container());
        return out;
    }

    /**
     * Summary of a golem's surroundings: counts of input, labeled and plain storage, plus the
     * union of categories found on labeled chests.
     */
    public record Info(int inputs, int labeled, int plain, java.util.Set<Category> cats) {}

    /**
     * EnumSet holds each category once, so two chests labeled [Wood] contribute one WOOD.
     */
    public static Info info(Entity golem) {
        Scan scan = scan((ServerLevel) golem.level(), golem.blockPosition());
        java.util.Set<Category> cats = java.util.EnumSet.noneOf(Category.class);
        for (Storage st : scan.labeled()) cats.addAll(st.cats());
        return new Info(scan.sources().size(), scan.labeled().size(), scan.plain().size(), cats);
    }

    /**
     * Re-sorts every labeled chest: everything is pulled out and each stack goes back
     * into a chest for its category, else a [Misc] chest, else any labeled chest; what
     * doesn't fit drops at the golem. Returns {stacks, labeled chests}.
     */
    public static int[] resortAll(Entity golem) {
        // Uses the golem's level and block position as the scan center, just like the periodic
        // work.
        ServerLevel level = (ServerLevel) golem.level();
        var scan = scan(level, golem.blockPosition());
        List<Storage> labeled = scan.labeled();
        // Returns {0, 0} without touching anything when no labeled chest is in range.
        if (labeled.isEmpty()) return new int[]{0, 0};
        // gather every stack from every labeled chest, then dole it out by category again.
        List<net.minecraft.world.item.ItemStack> pool = new ArrayList<>();
        // Every labeled chest is emptied before anything is placed, so each stack can use the free
        // space of all of them. merge compacts partial stacks of the same item along the way, so
        // stacks of 20 and 50 cobblestone become 64 and 6.
        for (Storage st : labeled) {
            net.minecraft.world.Container c = st.container();
            for (int i = 0; i < c.getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack s = c.getItem(i);
                if (!s.isEmpty()) {
                    merge(pool, s.copy());
                    c.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                }
            }
        }
        int moved = 0;
        for (net.minecraft.world.item.ItemStack stack : pool) {
            Category cat = Category.of(stack);
            net.minecraft.world.item.ItemStack rest = stack;
            // passes: own category, then [Misc], then any labeled chest.
            for (int pass = 0; pass < 3 && !rest.isEmpty(); pass++)
                for (Storage st : labeled) {
                    // Pass 0 accepts chests labeled with the stack's category, pass 1 accepts
                    // [Misc] chests, and pass 2 accepts any labeled chest. For example, a diamond
                    // with no [Ore] or [Misc] chest in range lands in the first labeled chest with
                    // room.
                    boolean fits = pass == 0 ? st.cats().contains(cat)
                            : pass == 1 ? st.cats().contains(Category.MISC) : true;
                    if (fits) {
                        rest = insert(st.container(), rest);
                        if (rest.isEmpty()) break;
                    }
                }
            // Whatever no labeled chest can hold drops as an item entity at the golem's block.
            if (!rest.isEmpty()) Block.popResource(level, golem.blockPosition(), rest);
            // Counts every pooled stack, including one that ended up on the ground.
            moved++;
        }
        int tidied = 0;
        // Every labeled chest is marked changed and shown with particles whether or not its
        // contents changed. tidyChest then orders the contents inside each chest.
        for (Storage st : labeled) {
            st.container().setChanged();
            if (tidyChest(st.container())) tidied++;
            effects(level, golem, st.pos());
        }
        level.playSound(null, golem.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 0.9f);
        // Returns the number of pooled stacks and the number of labeled chests in range.
        return new int[]{moved, labeled.size()};
    }

    /** Empties all input chests, moves misplaced items and tidies every labeled chest at once.
     *  Returns {moved, fixed, tidied}. */
    public static int[] tidyAll(Entity golem) {
        // Does the same three steps as a periodic work round, but all at once and without skipping
        // chests that players are looking at.
        ServerLevel level = (ServerLevel) golem.level();
        var scan = scan(level, golem.blockPosition());
        int moved = 0, fixed = 0, tidied = 0;
        // Returns {0, 0, 0} when no labeled chest is in range, just as a work round does nothing
        // in that case.
        if (scan.labeled().isEmpty()) return new int[]{0, 0, 0};
        // Integer.MAX_VALUE removes the per-round budgets that work applies, so every input chest
        // is emptied as far as room allows.
        for (Storage src : scan.sources())
            moved += drain(level, golem, src, scan.labeled(), Integer.MAX_VALUE, false);
        // In the second step each labeled chest keeps the stacks of its own categories and gives
        // up the others.
        for (Storage src : scan.labeled())
            fixed += drain(level, golem, src, scan.labeled(), Integer.MAX_VALUE, true);
        // Tidying comes last so that it orders the contents after all moves are done.
        for (Storage st : scan.labeled()) if (tidyChest(st.container())) tidied++;
        level.playSound(null, golem.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 1.2f);
        return new int[]{moved, fixed, tidied};
    }

    /**
     * sources are chests labeled [Input] plus unlabeled copper chests. labeled are chests with any
     * other category label. plain are unlabeled non-copper chests and barrels.
     */
    private record Scan(List<Storage> sources, List<Storage> labeled, List<Storage> plain) {}

    /**
     * pos is where the block entity was found, other is the partner half of a double chest or
     * null, container is the container at pos, and cats is the union of the labels on either half.
     */
    private record Storage(BlockPos pos, BlockPos other, net.minecraft.world.Container container,
                           java.util.Set<Category> cats) {}

    /** Finds chests and barrels within range and splits them into inputs, labeled and plain ones.
     *  Other players' chests count too. */
    private static Scan scan(ServerLevel level, BlockPos center) {
        List<Storage> sources = new ArrayList<>();
        List<Storage> labeled = new ArrayList<>();
        List<Storage> plain = new ArrayList<>();
        // Holds the key of each chest already handled. Both halves of a double chest map to the
        // same key, so a double chest is listed once.
        java.util.Map<BlockPos, Boolean> done = new java.util.HashMap<>();
        // Chunk coordinates come from an arithmetic shift right by 4, which rounds toward negative
        // infinity. Example: center x=5 gives (5-16)>>4 = -1 and (5+16)>>4 = 1, so chunk columns
        // -1 through 1 are visited.
        int minCx = (center.getX() - RANGE_XZ) >> 4, maxCx = (center.getX() + RANGE_XZ) >> 4;
        int minCz = (center.getZ() - RANGE_XZ) >> 4, maxCz = (center.getZ() + RANGE_XZ) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++) {
                // getChunkNow returns only chunks that are already loaded, so scanning does not
                // load chunks, and chests in unloaded chunks are simply missed.
                net.minecraft.world.level.chunk.LevelChunk chunk =
                        level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (var entry : chunk.getBlockEntities().entrySet()) {
                    BlockPos pos = entry.getKey();
                    net.minecraft.world.level.block.entity.BlockEntity be = entry.getValue();
                    // The chunk loop covers more than the range, so each block entity is checked
                    // again against the exact box.
                    if (Math.abs(pos.getX() - center.getX()) > RANGE_XZ
                            || Math.abs(pos.getZ() - center.getZ()) > RANGE_XZ
                            || Math.abs(pos.getY() - center.getY()) > RANGE_Y) continue;
                    // Only chest and barrel block entities qualify; furnaces, hoppers and other
                    // containers are skipped.
                    if (!(be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity)) continue;
                    net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
                    BlockPos key = pos, other = null;
                    // For one half of a double chest, other becomes the neighbouring half in the
                    // chest's connected direction.
                    if (state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock
                            && state.hasProperty(net.minecraft.world.level.block.ChestBlock.TYPE)
                            && state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                            != net.minecraft.world.level.block.state.properties.ChestType.SINGLE) {
                        other = pos.relative(
                                net.minecraft.world.level.block.ChestBlock.getConnectedDirection(state));
                        // The key is the half with the smaller packed position, so both halves
                        // pick the same key whichever of them the loop meets first.
                        if (other.asLong() < pos.asLong()) key = other;
                    }
                    if (done.put(key, Boolean.TRUE) != null) continue; // double chest halves
                    // The container is looked up the way hoppers do at this position. When none is
                    // found, the chest is skipped.
                    net.minecraft.world.Container container =
                            net.minecraft.world.level.block.entity.HopperBlockEntity.getContainerAt(
                                    level, pos);
                    if (container == null) continue;
                    java.util.Set<Category> cats = java.util.EnumSet.noneOf(Category.class);
                    // Labels on either half count and are collected into one set.
                    readLabels(level, pos, cats);
                    if (other != null) readLabels(level, other, cats);
                    // Copper chests are recognised by a block id path containing "copper_chest",
                    // which also matches longer names built around it.
                    boolean copper = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                            .getKey(state.getBlock()).getPath().contains("copper_chest");
                    Storage st = new Storage(pos, other, container, cats);
                    // [Input] takes precedence over every other label, so a chest signed "[Input]
                    // [Wood]" is a source and is never a sorting target. Any other label makes a
                    // labeled chest. An unlabeled copper chest is a source, and everything else is
                    // plain.
                    if (cats.contains(Category.INPUT)) sources.add(st);
                    else if (!cats.isEmpty()) labeled.add(st);
                    else if (copper) sources.add(st);
                    else plain.add(st);
                }
            }
        return new Scan(sources, labeled, plain);
    }

    // ---------- periodic work ----------

    private static void work(ServerLevel level, Entity golem, boolean tidy) {
        // Each round scans again, so a new sign or chest counts from the next round on. With no
        // labeled chest in range, nothing moves.
        var scan = scan(level, golem.blockPosition());
        List<Storage> sources = scan.sources(), labeled = scan.labeled();
        if (labeled.isEmpty()) return; // no labeled chest in range

        // a) empty input chests into labeled ones
        int moved = 0;
        for (Storage src : sources) {
            // Each input chest gets the remaining budget. Example: if the first chest moves 5
            // stacks, the second may move only 3, and drain returns 0 at once when the budget is
            // used up.
            moved += drain(level, golem, src, labeled, STACKS_PER_SECOND - moved, false);
            if (moved >= STACKS_PER_SECOND) break;
        }
        // b) move misplaced items out of labeled chests
        int fixed = 0;
        for (Storage src : labeled) {
            // Uses the same shared-budget scheme as the input step, with the smaller
            // misplaced-stack budget.
            fixed += drain(level, golem, src, labeled, FIX_PER_SECOND - fixed, true);
            if (fixed >= FIX_PER_SECOND) break;
        }
        // c) tidy labeled chests
        if (tidy) for (Storage st : labeled) {
            if (playerLooking(level, st.pos())) continue; // don't snatch the page out of someone's hand
            // Particles show only on chests whose order actually changed.
            if (tidyChest(st.container())) effects(level, golem, st.pos());
        }
    }

    /** True if a player with a menu open stands within 8 blocks. */
    private static boolean playerLooking(ServerLevel level, BlockPos pos) {
        // A player counts when any menu other than their own inventory is open, not necessarily
        // this chest, and when their block is closer than 8 blocks (squared distance under 64).
        for (ServerPlayer p : level.players())
            if (p.containerMenu != p.inventoryMenu
                    && p.blockPosition().distSqr(pos) < 64.0) return true;
        return false;
    }

    /** Re-sort this one chest: merge stacks, order by category, then item id and count. */
    private static boolean tidyChest(net.minecraft.world.Container c) {
        List<net.minecraft.world.item.ItemStack> all = new ArrayList<>();
        List<net.minecraft.world.item.ItemStack> before = new ArrayList<>();
        for (int i = 0; i < c.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = c.getItem(i);
            // The snapshot is copied because merge changes the stacks it combines, and the
            // comparison below needs the untouched layout.
            before.add(stack.copy());
            if (!stack.isEmpty()) merge(all, stack.copy());
        }
        // Sort keys are category declaration order (RARE first, MISC last), then the full item id
        // string, then larger counts first. Example: cobblestone 10, dirt 64, cobblestone 64 merge
        // to cobblestone 64, dirt 64, cobblestone 10, and then sort to cobblestone 64, cobblestone
        // 10, dirt 64.
        all.sort(Comparator
                .comparingInt((net.minecraft.world.item.ItemStack st) -> Category.of(st).ordinal())
                .thenComparing(st -> BuiltInRegistries.ITEM.getKey(st.getItem()).toString())
                .thenComparing(st -> -st.getCount()));
        boolean changed = false;
        // Compares slot by slot, counting a slot as different if either the item, its components
        // or its count differ; the first difference is enough.
        for (int i = 0; i < c.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack want = i < all.size() ? all.get(i)
                    : net.minecraft.world.item.ItemStack.EMPTY;
            net.minecraft.world.item.ItemStack had = before.get(i);
            if (!net.minecraft.world.item.ItemStack.isSameItemSameComponents(want, had)
                    || want.getCount() != had.getCount()) { changed = true; break; }
        }
        if (!changed) return false; // already tidy
        // Sorted stacks fill the front slots and every later slot is cleared. An unchanged chest
        // never gets here, so it is not rewritten or marked changed.
        for (int i = 0; i < c.getContainerSize(); i++)
            c.setItem(i, i < all.size() ? all.get(i) : net.minecraft.world.item.ItemStack.EMPTY);
        c.setChanged();
        return true;
    }

    /** Move up to `max` stacks out of one container to wherever each one belongs. */
    private static int drain(ServerLevel level, Entity golem, Storage src, List<Storage> labeled,
                             int max, boolean onlyMisplaced) {
        // A budget of zero or less moves nothing, which is how the callers stop after the shared
        // budget runs out.
        if (max <= 0) return 0;
        int moved = 0;
        net.minecraft.world.Container c = src.container();
        // Stops once max stacks have moved. A stack that only partly moved still counts as one.
        for (int slot = 0; slot < c.getContainerSize() && moved < max; slot++) {
            net.minecraft.world.item.ItemStack stack = c.getItem(slot);
            if (stack.isEmpty()) continue;
            Category cat = Category.of(stack);
            if (onlyMisplaced) {
                // already in a chest for its category
             if (src.cats().contains(cat)) continue;
            }
            // pick skips src itself, so a stack is never sent back into the chest it came from.
            Storage target = pick(labeled, src, cat, stack);
            if (target == null) continue;
            // A stack leaving a [Misc] chest may move only to a chest that carries its own
            // category; a [Misc] fallback target is refused.
            if (onlyMisplaced && src.cats().contains(Category.MISC)
                    && !target.cats().contains(cat)) continue; // don't shunt misc chests around
            // If insert placed nothing, the count is unchanged and the slot is left alone and not
            // counted.
            net.minecraft.world.item.ItemStack rest = insert(target.container(), stack.copy());
            if (rest.getCount() == stack.getCount()) continue;
            // The slot keeps whatever did not fit, which is empty when the whole stack moved.
            c.setItem(slot, rest);
            c.setChanged();
            target.container().setChanged();
            moved++;
            effects(level, golem, target.pos());
        }
        return moved;
    }

    /** Best receiving chest: matching label with room, else [Misc]. */
    private static Storage pick(List<Storage> labeled, Storage from, Category cat,
                                net.minecraft.world.item.ItemStack stack) {
        // The first chest in scan order that carries the category and has room wins at once. The
        // first [Misc] chest with room is remembered as the fallback. Example: with chest A
        // labeled [Misc] and chest B labeled [Wood], an oak log goes to B and cobblestone goes to
        // A.
        Storage misc = null;
        for (Storage s : labeled) {
            if (from != null && s == from) continue; // never send it back where it came from
            if (s.cats().contains(cat) && hasRoom(s.container(), stack)) return s;
            if (misc == null && s.cats().contains(Category.MISC)
                    && hasRoom(s.container(), stack)) misc = s;
        }
        return misc;
    }

    /**
     * Room exists if a matching stack below its limit comes before the first empty slot, or if
     * that first empty slot accepts the item. The limit is the smaller of the item's and the
     * container's maximum stack size.
     */
    private static boolean hasRoom(net.minecraft.world.Container c, net.minecraft.world.item.ItemStack stack) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack in = c.getItem(i);
            // The first empty slot settles the answer, and slots after it are not examined.
            if (in.isEmpty()) return c.canPlaceItem(i, stack);
            if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(in, stack)
                    && in.getCount() < Math.min(in.getMaxStackSize(), c.getMaxStackSize())) return true;
        }
        return false;
    }

    /**
     * Changes the given stack and returns it as the remainder, so callers that must keep the
     * original pass a copy. Example with an item limit of 64: a slot holding 60 cobblestone takes
     * 4 of 10, and the other 6 go into the first empty slot.
     */
    private static net.minecraft.world.item.ItemStack insert(net.minecraft.world.Container c,
                                                             net.minecraft.world.item.ItemStack stack) {
        // merge into matching stacks first, then fill empty slots.
        for (int i = 0; i < c.getContainerSize() && !stack.isEmpty(); i++) {
            net.minecraft.world.item.ItemStack in = c.getItem(i);
            if (!in.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(in, stack)) {
                // This is the same limit hasRoom uses, so the two methods agree about which stacks
                // can grow.
                int limit = Math.min(in.getMaxStackSize(), c.getMaxStackSize());
                int add = Math.min(stack.getCount(), limit - in.getCount());
                if (add > 0) { in.grow(add); stack.shrink(add); }
            }
        }
        for (int i = 0; i < c.getContainerSize() && !stack.isEmpty(); i++) {
            // The whole remainder goes into the first empty slot that accepts it, and setting the
            // count to 0 ends the loop.
            if (c.getItem(i).isEmpty() && c.canPlaceItem(i, stack)) {
                c.setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
        return stack;
    }

    /**
     * Shows wax-off particles just above the target's center, plays a quiet pickup sound, and
     * turns a Mob golem's head toward the chest.
     */
    private static void effects(ServerLevel level, Entity golem, BlockPos target) {
        level.sendParticles(ParticleTypes.WAX_OFF, target.getX() + 0.5,
                target.getY() + 1.1, target.getZ() + 0.5, 4, 0.25, 0.1, 0.25, 0.0);
        level.playSound(null, target, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.25f, 1.4f);
        if (golem instanceof net.minecraft.world.entity.Mob mob)
            mob.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
    }

    // ---------- storage setup ----------

    private static final java.util.Map<java.util.UUID, Long> PENDING = new java.util.HashMap<>();

    /** The /golem target and the setup golem: the nearest golem near the player. */
    private static Entity nearestGolem(ServerLevel level, ServerPlayer p) {
        // Serves both /golem and setup, so both act on the same golem for a given player position.
        Entity best = null;
        // The start value is 16.5 squared, or 272.25, so only golems closer than 16.5 blocks in
        // straight-line distance, height included, can be chosen.
        double bestD = (RANGE_XZ + 0.5) * (RANGE_XZ + 0.5);
        // Only the player's own level is searched.
        for (Entity e : level.getAllEntities()) {
            if (!e.isAlive() || !("copper_golem".equals(net.minecraft.core.registries.BuiltInRegistries
                    .ENTITY_TYPE.getKey(e.getType()).getPath()))) continue;
            double d = e.distanceToSqr(p);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** A free sign spot beside a chest/barrel (either half), front side first, else on top. */
    private record SignSpot(BlockPos pos, Direction facing, boolean wall) {}

    /**
     * Tries each half in turn, looking for a free side before falling back to the top.
     */
    private static SignSpot signSpot(ServerLevel level, Storage st) {
        List<BlockPos> halves = new ArrayList<>();
        halves.add(st.pos());
        if (st.other() != null) halves.add(st.other());
        for (BlockPos half : halves) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(half);
            List<Direction> dirs = new ArrayList<>();
            // The chest's facing side comes first, so a sign lands on the front whenever the front
            // is free.
            if (state.hasProperty(net.minecraft.world.level.block.ChestBlock.FACING))
                dirs.add(state.getValue(net.minecraft.world.level.block.ChestBlock.FACING));
            // The remaining horizontal directions follow in Direction.Plane order, each once.
            for (Direction d : Direction.Plane.HORIZONTAL) if (!dirs.contains(d)) dirs.add(d);
            // wall spot: free space against the chest, facing outward
            for (Direction d : dirs) {
                BlockPos n = half.relative(d);
                // The neighbour must be air and must not be the chest's own other half, which
                // rules out the side where the two halves join.
                if (halves.contains(n) || !level.getBlockState(n).isAir()) continue;
                // The sign's facing points away from the chest, so its back rests against it;
                // readLabels accepts exactly this kind of wall sign.
                return new SignSpot(n, d, true);
            }
        }
        // When no side is free, an air block above either half takes a standing sign, which
        // readLabels also accepts.
        for (BlockPos half : halves)
            if (level.getBlockState(half.above()).isAir())
                return new SignSpot(half.above(), Direction.UP, false);
        return null; // no room for a sign anywhere -> leave it alone
    }

    /** One plain chest in the setup plan: the categories and items it gets. */
    private static final class Plan {
        /**
         * st is the plain chest, spot is where its sign will go, cats lists the categories
         * assigned in order, and items holds the stacks it will receive.
         */
        final Storage st; final SignSpot spot;
        final List<Category> cats = new ArrayList<>();
        final List<net.minecraft.world.item.ItemStack> items = new ArrayList<>();
        /**
         * Counts slots not yet promised. It starts at the container's slot count because every
         * chest is emptied before assignment begins.
         */
        int free;
        Plan(Storage st, SignSpot spot) { this.st = st; this.spot = spot; this.free = st.container().getContainerSize(); }
    }

    /**
     * The Copper Golem sorts all unlabeled storage in range by category and puts a sign
     * listing its categories on each chest it fills. Two-step: the first call only shows
     * the plan, a confirm within 60 s runs it. Chests with no room for a sign are skipped.
     */
    private static int setup(ServerPlayer p, boolean confirm) {
        // A player with no golem within range gets an error and nothing is scanned.
        Entity golem = nearestGolem(p.level(), p);
        if (golem == null) {
            p.sendSystemMessage(Component.literal("Stand within " + RANGE_XZ
                    + " blocks of a Copper Golem first.").withStyle(ChatFormatting.RED));
            return 0;
        }
        return setupWith(p, golem, confirm);
    }

    /** Setup for an explicit golem: same two-step confirm. */
    public static int setupWith(ServerPlayer p, Entity golem, boolean confirm) {

        // Scans around the golem rather than the player, so the chests affected are those near the
        // golem.
        ServerLevel level = (ServerLevel) golem.level();
        var scan = scan(level, golem.blockPosition());
        List<Plan> plans = new ArrayList<>();
        int stacks = 0;
        // Only plain storage is planned; labeled chests, input chests and copper chests are never
        // touched by setup.
        for (Storage st : scan.plain()) {
            SignSpot spot = signSpot(level, st);
            if (spot == null) continue; // can't label without a sign spot -> skip entirely, touch nothing
            plans.add(new Plan(st, spot));
            // The stack count is used only in the preview message.
            for (int i = 0; i < st.container().getContainerSize(); i++)
                if (!st.container().getItem(i).isEmpty()) stacks++;
        }
        if (plans.isEmpty()) {
            p.sendSystemMessage(Component.literal(
                    "No unlabeled chests or barrels near the golem (that have room for a sign).")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // PENDING stores wall-clock milliseconds per player UUID and lives only in memory.
        long now = System.currentTimeMillis();
        Long asked = PENDING.get(p.getUUID());
        // The plan is shown when the call is not a confirm, when no request is recorded, or when
        // the request is older than 60000 ms. Each showing resets the timestamp, so running plain
        // setup again restarts the 60-second window.
        if (!confirm || asked == null || now - asked > 60_000L) {
            PENDING.put(p.getUUID(), now);
            p.sendSystemMessage(Component.literal("✦ Storage setup ✦")
                    .withStyle(ChatFormatting.GOLD));
            p.sendSystemMessage(Component.literal("The Copper Golem found " + plans.size()
                    + " unlabeled chests/barrels with " + stacks
                    + " stacks within " + RANGE_XZ + " blocks. It will sort ALL of them by"
                    + " category and put signs on them.").withStyle(ChatFormatting.WHITE));
            p.sendSystemMessage(Component.literal(
                    "Other players' chests in range are included too!").withStyle(ChatFormatting.YELLOW));
            p.sendSystemMessage(Component.literal(
                    "Click the button again (or type /storage setup confirm) within 60 seconds to start.")
                    .withStyle(ChatFormatting.GREEN));
            return 1;
        }
        // The entry is cleared, so another confirm needs a fresh plan first.
        PENDING.remove(p.getUUID());
        // 1) dump everything (in range) into one bucket per category
        java.util.Map<Category, List<net.minecraft.world.item.ItemStack>> pool =
                new java.util.EnumMap<>(Category.class);
        // Step 1: every planned chest is emptied into one list per category. Chests are emptied in
        // full before any items go back.
        for (Plan plan : plans) {
            net.minecraft.world.Container c = plan.st.container();
            for (int i = 0; i < c.getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack stack = c.getItem(i);
                if (stack.isEmpty()) continue;
                // merge compacts stacks within each category list, so the assignment below counts
                // mostly full stacks.
                merge(pool.computeIfAbsent(Category.of(stack), k -> new ArrayList<>()), stack.copy());
                c.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
            c.setChanged();
        }
        // 2) assign: biggest free-space plans first, biggest categories first.
        plans.sort((a, b) -> Integer.compare(b.free, a.free));

        // Categories are ordered by stack count, largest first.
        List<Category> order = new ArrayList<>(pool.keySet());
        order.sort((x, y) -> Integer.compare(pool.get(y).size(), pool.get(x).size()));
        int nextNew = 0;
        List<net.minecraft.world.item.ItemStack> leftover = new ArrayList<>();
        for (int ci = 0; ci < order.size(); ci++) {
            Category cat = order.get(ci);
            List<net.minecraft.world.item.ItemStack> items = pool.get(cat);
            int idx = 0;
            while (idx < items.size()) {
                // open a new chest only if every remaining category can still get its
                // own chest afterwards, otherwise spill into an open one.
                int remaining = items.size() - idx;
                int catsLeft = order.size() - ci;
                Plan target = null;
                // Worked example with three 27-slot chests and STONE 40, WOOD 5 and DIRT 2 stacks.
                // STONE opens chest 0 and fills it with 27 stacks. For the other 13, two unused
                // chests are fewer than the three categories left, chest 0 has no room and no
                // opened chest fits, so chest 1 opens for them. WOOD then fits into chest 1's 14
                // free slots, and DIRT opens chest 2.
                if (nextNew < plans.size() && (plans.size() - nextNew) >= catsLeft) {
                    target = plans.get(nextNew++);
                } else {
                    // The search keeps the smallest opened chest that still holds all remaining
                    // stacks of this category, so large gaps stay free for larger categories.
                    for (int k = 0; k < nextNew; k++) { Plan pl = plans.get(k);
                        if (pl.free >= remaining && (target == null || pl.free < target.free))
                            target = pl; } // smallest open chest that fits the rest
                    // When no opened chest fits the rest, an unused chest is opened even though a
                    // later category may then have to share.
                    if (target == null && nextNew < plans.size()) target = plans.get(nextNew++);
                    // As a last resort the opened chest with the most free slots takes as much as
                    // it can.
                    if (target == null) for (int k = 0; k < nextNew; k++) // any room at all
                        if (plans.get(k).free > 0
                                && (target == null || plans.get(k).free > target.free))
                            target = plans.get(k);
                }
                // With no room anywhere, the rest of this category goes to the leftover list and
                // the next category is tried.
                if (target == null) { while (idx < items.size()) leftover.add(items.get(idx++)); break; }
                // As many stacks as fit move at once, and the while loop continues with any that
                // remain.
                int take = Math.min(remaining, target.free); // fill its space wholesale
                for (int k = 0; k < take; k++) target.items.add(items.get(idx++));
                target.free -= take;
                // A category is listed once per chest, even if it is placed there in several
                // rounds.
                if (!target.cats.contains(cat)) target.cats.add(cat);
            }
        }
        // 3) fill, count, sign
        int labeledCount = 0;
        for (Plan plan : plans) {
            net.minecraft.world.Container c = plan.st.container();
            // Stacks fill the slots from the front. A plan that received nothing stays empty,
            // because its chest was emptied in step 1.
            for (int i = 0; i < plan.items.size() && i < c.getContainerSize(); i++) c.setItem(i, plan.items.get(i));
            c.setChanged();
            if (plan.cats.isEmpty()) continue; // nothing went in this one -> no sign
            placeSign(level, plan.spot, plan.cats);
            effects(level, golem, plan.st.pos());
            labeledCount++;
        }
        // Leftovers drop at the player's position, not the golem's.
        for (net.minecraft.world.item.ItemStack stack : leftover)
            Block.popResource(level, p.blockPosition(), stack);

        level.playSound(null, golem.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 1.0f);
        // The message counts chests that received items; any others are reported as left empty.
        p.sendSystemMessage(Component.literal("✨ Done! " + labeledCount
                + " chests sorted and labeled"
                + (plans.size() > labeledCount ? ", " + (plans.size() - labeledCount)
                        + " left empty for later" : "") + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Tops up stacks in the list that have the same item and components and are below the item's
     * maximum, in list order, then appends whatever is left. Both the list stacks and the argument
     * are changed. Example: [cobblestone 60] plus cobblestone 10 gives [cobblestone 64,
     * cobblestone 6].
     */
    private static void merge(List<net.minecraft.world.item.ItemStack> list,
                              net.minecraft.world.item.ItemStack stack) {
        for (net.minecraft.world.item.ItemStack in : list) {
            if (stack.isEmpty()) break;
            if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(in, stack)
                    && in.getCount() < in.getMaxStackSize()) {
                int add = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                in.grow(add);
                stack.shrink(add);
            }
        }
        if (!stack.isEmpty()) list.add(stack);
    }

    /** Places an oak sign listing the categories, wrapped at 15 characters per line; past 4 lines the rest joins the last line. */
    private static void placeSign(ServerLevel level, SignSpot spot, List<Category> cats) {
        // A wall spot gets an oak wall sign facing away from the chest. A top spot gets a standing
        // oak sign in its default rotation.
        net.minecraft.world.level.block.state.BlockState state = spot.wall()
                ? Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, spot.facing())
                : Blocks.OAK_SIGN.defaultBlockState();
        // signSpot only returns air blocks, so this replaces air.
        level.setBlock(spot.pos(), state, Block.UPDATE_ALL);
        // If no sign block entity exists after placement, the sign stays blank.
        if (!(level.getBlockEntity(spot.pos()) instanceof SignBlockEntity sign)) return;
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (Category c : cats) {
            // full category name: "[Wood]", never abbreviated
            // a word that doesn't fit the line starts a new one
            String word = "[" + cap(c.words[0]) + "]";
            // A new line starts only when the line already has text and adding a space plus the
            // word would pass 15 characters. Example: "[Wood]" (6) plus "[Stone]" gives 14, and
            // adding "[Dirt]" would give 21, so "[Dirt]" starts the second line.
            if (line.length() > 0 && line.length() + 1 + word.length() > 15) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        // Any lines beyond the fourth are then folded into the fourth with a space between, so
        // that line can run past 15 characters.
        if (line.length() > 0) lines.add(line.toString());
        while (lines.size() > 4) lines.set(3, lines.get(3) + " " + lines.remove(4));

        // Exactly four components are built, empty where there is no line. The same list is passed
        // for both text arguments of the SignText.
        List<net.minecraft.network.chat.Component> msgs = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            msgs.add(i < lines.size() ? net.minecraft.network.chat.Component.literal(lines.get(i))
                    : net.minecraft.network.chat.Component.empty());
        // written by reflection, so a missing setter fails soft instead of crashing.
        writeSign(sign, new net.minecraft.world.level.block.entity.SignText(
                msgs, msgs, DyeColor.BLACK, false));
        // Marking the sign changed and sending a block update makes the new text saved and visible
        // to clients.
        sign.setChanged();
        level.sendBlockUpdated(spot.pos(), state, state, 3);
    }

    /** Reads category signs attached to a chest: a standing sign on top or wall signs on its sides. */
    private static void readLabels(ServerLevel level, BlockPos chest, java.util.Set<Category> out) {
        // Checks all six neighbours, so a sign on any side or on top can label the chest.
        for (Direction d : Direction.values()) {
            BlockPos n = chest.relative(d);
            if (!(level.getBlockEntity(n) instanceof SignBlockEntity sign)) continue;
            net.minecraft.world.level.block.state.BlockState s = level.getBlockState(n);
            // A wall sign counts only if its back points at this chest. A standing sign counts
            // only when it sits on top. Any other sign block counts on every side except the top.
            boolean attached;
            if (s.getBlock() instanceof WallSignBlock)
                attached = n.relative(s.getValue(WallSignBlock.FACING).getOpposite()).equals(chest);
            else if (s.getBlock() instanceof net.minecraft.world.level.block.StandingSignBlock)
                attached = d == Direction.UP; // floor sign → chest is below it
            else
                attached = d != Direction.UP; // other signs count on any side but the top
            if (!attached) continue;
            StringBuilder text = new StringBuilder();
            for (String line : readSign(sign)) text.append(' ').append(line);
            Category.parse(text.toString(), out);
        }
    }

    // ---------- sign text via reflection ----------

    /** Every non-blank line of the sign's text fields. Empty if nothing could be read. */
    static List<String> readSign(SignBlockEntity sign) {
        // Walks the SignText fields of the sign's class hierarchy on every read.
        List<String> out = new ArrayList<>();
        // Walks the sign's class and its superclasses up to BlockEntity, reading every instance
        // field whose type name contains SignText.
        try {
            for (Class<?> c = sign.getClass(); c != null
                    && c != net.minecraft.world.level.block.entity.BlockEntity.class
                    && c != Object.class; c = c.getSuperclass())
                for (java.lang.reflect.Field f : c.getDeclaredFields())
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())
                            && (f.getType().getSimpleName().contains("SignText")
                                || f.getType() == net.minecraft.world.level.block.entity.SignText.class)) {
                        // The text fields are private, so access must be granted before reading
                        // them.
                        f.setAccessible(true);
                        // Starts the recursive walk at depth 0, which lets the walk reach lines
                        // held inside arrays or lists in the text object.
                        collect(f.get(sign), out, 0);
                    }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A reflection failure is logged, and whatever lines were gathered before it are still
            // returned.
            LOGGER_WARN("read: " + e);
        }
        return out;
    }

    /** Gather every Component/Component[] reachable from a sign's text, depth-capped. */
    private static void collect(Object o, List<String> out, int depth)
            throws IllegalAccessException {
        // The depth cap of 3 bounds the walk through nested objects and collections.
        if (o == null || depth > 3) return;
        if (o instanceof net.minecraft.network.chat.Component c) {
            String t = c.getString();
            if (!t.isBlank()) out.add(t);
            return;
        }
        if (o instanceof Object[] arr) {
            for (Object e : arr) collect(e, out, depth + 1);
            return;
        }
        if (o instanceof Iterable<?> it) {
            for (Object e : it) collect(e, out, depth + 1);
            return;
        }
        Class<?> cls = o.getClass();
        // Only objects whose class name starts with net.minecraft are opened further, so other
        // library objects are not walked.
        if (!cls.getName().startsWith("net.minecraft")) return;
        for (Class<?> c = cls; c != null && c != Object.class
                && c != java.lang.Record.class; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                Class<?> t = f.getType();
                // Only fields typed as Component, array or Iterable are followed; other field
                // types are ignored.
                if (!(net.minecraft.network.chat.Component.class.isAssignableFrom(t)
                        || t.isArray() || Iterable.class.isAssignableFrom(t))) continue;
                f.setAccessible(true);
                collect(f.get(o), out, depth + 1);
            }
    }

    /** Writes the sign's front text: via setText if found, else the first SignText field. */
    private static void writeSign(SignBlockEntity sign,
                                  net.minecraft.world.level.block.entity.SignText text) {
        // Finds the setText method that takes SignText first, and uses the first one for which a
        // front-side value can be built.
        try {
            // Preferred: setText(SignText, <front side>) with the front value found by type.
            for (java.lang.reflect.Method m : net.minecraft.world.level.block.entity.SignBlockEntity
                    .class.getMethods())
                if (m.getName().equals("setText") && m.getParameterCount() == 2
                        && m.getParameterTypes()[0]
                                == net.minecraft.world.level.block.entity.SignText.class) {
                    // When no front value can be built for this parameter type, the next candidate
                    // method is tried.
                    Object front = frontValue(m.getParameterTypes()[1]);
                    if (front != null) { m.invoke(sign, text, front); return; }
                }
            // Fallback: the first SignText-typed field.
            for (java.lang.reflect.Field f : net.minecraft.world.level.block.entity.SignBlockEntity
                    .class.getDeclaredFields())
                if (f.getType()
                        == net.minecraft.world.level.block.entity.SignText.class
                        && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    // The fallback writes the first non-static SignText field that SignBlockEntity
                    // itself declares, granting access first.
                    f.setAccessible(true);
                    f.set(sign, text);
                    return;
                }
            // Reached only when neither a suitable method nor a field exists, and the sign then
            // stays blank.
            LOGGER_WARN("no way to write sign text found");
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER_WARN("write: " + e);
        }
    }

    /** The "draw on the front side" argument for whatever form setText takes. */
    private static Object frontValue(Class<?> type) throws IllegalAccessException {
        // A boolean side parameter gets TRUE, which this code treats as meaning the front.
        if (type == boolean.class || type == Boolean.class) return Boolean.TRUE;
        if (type.isEnum()) {
            // For an enum, the constant named FRONT in any case is used, else the first declared
            // constant.
            Object first = type.getEnumConstants()[0];
            for (Object c : type.getEnumConstants())
                if (((Enum<?>) c).name().equalsIgnoreCase("FRONT")) return c;
            return first;
        }
        // For any other type, a static field of that same type named FRONT is preferred, else the
        // first such field read.
        Object any = null;
        for (java.lang.reflect.Field f : type.getDeclaredFields())
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())
                    && f.getType() == type) {
                f.setAccessible(true);
                if (f.getName().equalsIgnoreCase("FRONT")) return f.get(null);
                if (any == null) any = f.get(null);
            }
        return any;
    }

    /**
     * Adds one common prefix so all sign read and write problems can be found in the log.
     */
    private static void LOGGER_WARN(String msg) {
        com.lanvanix.skills.LanvanixSkills.LOGGER.warn("Lanvanix Skills storage sign: {}", msg);
    }

    /**
     * Storage categories: the words a sign may use for each, and the rules that put an
     * item into one. Sign text is matched word by word.
     */
    public enum Category {
        /**
         * Declaration order is also the tidy order, since tidyChest sorts by ordinal. words[0] is
         * the label written on signs and shown in /storage help, and every word is accepted by
         * parse.
         */
        RARE("rare", "langka", "berharga", "valuable"),
        ARMOR("armor", "baju", "zirah"),
        WEAPON("weapon", "weapons", "senjata"),
        TOOL("tool", "tools", "alat"),
        BOOK("book", "books", "buku", "enchant"),
        POTION("potion", "potions", "ramuan", "brewing"),
        SHULKER("shulker", "shulkers"),
        FOOD("food", "makanan"),
        ORE("ore", "ores", "tambang", "mineral"),
        REDSTONE("redstone"),
        COLOR("color", "colors", "colour", "warna", "dye", "wool"),
        DECO("deco", "decor", "hiasan", "dekorasi", "light", "lampu"),
        TRAVEL("travel", "transport", "kendaraan"),
        WOOD("wood", "woods", "kayu"),
        STONE("stone", "stones", "batu"),
        DIRT("dirt", "tanah", "pasir", "sand"),
        FLOWER("flower", "flowers", "bunga"),
        FARM("farm", "farming", "kebun", "tani", "tanaman", "seed", "seeds"),
        MOB("mob", "mobs", "drop", "drops"),
        MISC("misc", "lain", "lainnya", "sisa", "other"),
        /**
         * INPUT marks a chest's role rather than an item kind: Category.of never returns it, so no
         * item is ever sorted into an input chest by its category.
         */
        INPUT("input", "masuk", "buang");

        /**
         * Lower-case letters only, which matches what parse leaves in sign text.
         */
        final String[] words;

        Category(String... words) { this.words = words; }

        private static final String[] COLORS = {"white", "light_gray", "gray", "black",
                "brown", "red", "orange", "yellow", "lime", "green", "cyan", "light_blue",
                "blue", "purple", "magenta", "pink"};

        /** Split sign text into word tokens, add every matching category. */
        static void parse(String text, java.util.Set<Category> out) {
            // Lower-cases the text and turns each run of non-letters into one space, with a space
            // added at each end, so only whole words match. Example: "[Wood] [Stone]" becomes "
            // wood stone ", which matches WOOD and STONE, while "woodland" does not match "wood".
            String t = " " + text.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z]+", " ") + " ";
            for (Category c : values()) for (String w : c.words)
                if (t.contains(" " + w + " ")) { out.add(c); break; }
        }

        /**
         * The checks run top to bottom and the first match wins, so order settles overlaps.
         * diamond_sword is WEAPON before ORE, redstone_block is ORE before REDSTONE, and
         * stone_pickaxe is TOOL before STONE.
         */
        public static Category of(net.minecraft.world.item.ItemStack stack) {
            String p = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            // modded kitchen tools, farm goods and decor come before the generic rules.
            if (p.endsWith("_knife") || p.equals("skillet")) return TOOL;

            // These path patterns are checked ahead of FOOD, so a matching item that is also
            // edible, rice for example, still goes to FARM.
            if (p.startsWith("wild_") || p.endsWith("_colony") || p.endsWith("_crate")
                    || p.endsWith("_bale") || p.startsWith("rich_soil")
                    || is(p, "organic_compost", "straw", "tree_bark", "rice",
                            "rice_panicle", "cabbage_seeds", "tomato_seeds", "sandy_shrub")) return FARM;

            // These decor names are claimed before the tool and stone rules can take them.
            if (p.endsWith("_cabinet") || p.endsWith("canvas_rug") || p.contains("canvas_sign")
                    || is(p, "cooking_pot", "cutting_board", "stove", "basket", "wooden_basket",
                            "rope", "safety_net", "half_tatami_mat", "full_tatami_mat", "tatami")) return DECO;

            // rare items
            if (p.startsWith("music_disc") || p.endsWith("_smithing_template")
                    || p.endsWith("_pottery_sherd")
                    || is(p, "totem_of_undying", "nether_star", "heart_of_the_sea", "nautilus_shell",
                            "echo_shard", "dragon_egg", "dragon_head", "beacon", "conduit",
                            "enchanted_golden_apple", "trial_key", "ominous_trial_key", "heavy_core",
                            "disc_fragment_5", "recovery_compass", "sniffer_egg", "wither_skeleton_skull",
                            "end_crystal")) return RARE;

            // armor
            if (endsAny(p, "_helmet", "_chestplate", "_leggings", "_boots", "_horse_armor")
                    || is(p, "elytra", "wolf_armor")) return ARMOR;

            // weapons
            if (endsAny(p, "_sword", "_spear")
                    || is(p, "bow", "crossbow", "trident", "mace", "shield",
                        "arrow", "spectral_arrow", "tipped_arrow", "wind_charge",
                        "fire_charge")) return WEAPON;

            // tools
            if (endsAny(p, "_pickaxe", "_axe", "_shovel", "_hoe")
                    || is(p, "fishing_rod", "shears", "flint_and_steel", "brush", "compass",
                            "clock", "spyglass", "lead", "bucket", "water_bucket",
                            "lava_bucket", "powder_snow_bucket", "carrot_on_a_stick",
                            "warped_fungus_on_a_stick", "name_tag", "bundle")
                    || p.endsWith("_bundle")) return TOOL;

            // books / potions / shulker
            if (p.contains("book") || is(p, "paper", "map", "filled_map", "lectern",
                    "chiseled_bookshelf")) return BOOK;
            // Checked before DECO, so glass_bottle lands here and not in DECO through its "glass"
            // substring.
            if (p.contains("potion")
                    || is(p, "glass_bottle", "experience_bottle", "dragon_breath",
                            "fermented_spider_eye", "glistering_melon_slice",
                            "brewing_stand", "cauldron", "blaze_powder", "ominous_bottle"))
                return POTION;
            // The endsWith match covers the plain shulker_box as well as every colored variant.
            if (p.endsWith("shulker_box")) return SHULKER;

            // food (components are authoritative, handles modded food too)
            if (stack.has(DataComponents.FOOD)) return FOOD;

            // ores, raw materials, ingots, nuggets, gems
            if (p.endsWith("_ore") || p.startsWith("raw_") || endsAny(p, "_ingot", "_nugget")
                    || is(p, "coal", "charcoal", "diamond", "emerald", "lapis_lazuli",
                            "quartz", "amethyst_shard", "netherite_scrap", "ancient_debris",
                            "coal_block", "iron_block", "gold_block", "diamond_block",
                            "emerald_block", "lapis_block", "copper_block",
                            "netherite_block", "redstone_block", "amethyst_block")) return ORE;
            // The contains("redstone") check also catches redstone_torch and redstone_lamp, while
            // redstone_block was already claimed by ORE above.
            if (p.contains("redstone") || p.contains("piston") || p.endsWith("rail")
                    || is(p, "repeater", "comparator", "observer", "hopper", "dispenser",
                            "dropper", "lever", "tnt", "daylight_detector", "target",
                            "note_block", "slime_block", "honey_block", "tripwire_hook",
                            "sculk_sensor", "calibrated_sculk_sensor", "crafter",
                            "lightning_rod")) return REDSTONE;
            // Checked before DECO, so stained glass goes to COLOR rather than to DECO through its
            // "glass" substring.
            if (p.endsWith("_dye") || p.endsWith("_wool") || p.endsWith("_carpet")
                    || p.endsWith("_bed") || p.endsWith("_banner") || p.contains("stained_glass")
                    || p.contains("concrete") || p.contains("terracotta")
                    || p.endsWith("candle")
                    || is(p, "white_wool", "bone_meal_dye")) return COLOR;
            // glowstone, sea_lantern and similar lights land here because of the contains checks
            // on their names.
            if (p.contains("lantern") || p.endsWith("torch") || p.contains("glass")
                    || p.contains("chain") || p.contains("glowstone")
                    || p.contains("campfire") || p.contains("froglight")
                    || is(p, "ladder", "flower_pot", "painting", "item_frame",
                            "glow_item_frame", "armor_stand", "scaffolding",
                            "iron_bars", "end_rod", "bell", "decorated_pot",
                            "shroomlight", "jack_o_lantern", "copper_bulb")) return DECO;
            // The endsWith("minecart") check also matches variants such as chest_minecart and
            // hopper_minecart.
            if (p.endsWith("_boat") || p.endsWith("_raft") || p.endsWith("minecart")
                    || is(p, "saddle", "firework_rocket")) return TRAVEL;
            // Beyond logs and planks, stick, chest, barrel and crafting_table count as wood, along
            // with the prefixed shapes found by woodenPart.
            if (p.contains("planks") || p.endsWith("_log") || p.endsWith("_wood")
                    || p.endsWith("_stem") || p.endsWith("_hyphae") || p.endsWith("_sapling")
                    || p.endsWith("_leaves") || p.contains("bamboo")
                    || is(p, "stick", "mangrove_roots", "chest", "barrel", "crafting_table")
                    || woodenPart(p)) return WOOD;
            // The broad contains checks catch sandstone, grindstone and stonecutter here, while
            // redstone, glowstone and quartz were already claimed by earlier rules.
            if (p.contains("cobble") || p.contains("stone") || p.contains("deepslate")
                    || p.contains("granite") || p.contains("diorite") || p.contains("andesite")
                    || p.contains("tuff") || p.contains("basalt") || p.contains("calcite")
                    || p.contains("netherrack") || p.contains("obsidian") || p.contains("brick")
                    || p.contains("prismarine") || p.contains("purpur") || p.contains("quartz")
                    || is(p, "furnace", "smoker", "blast_furnace")) return STONE;
            // Only exact names match here, so a longer name such as dirt_path needs its own entry.
            if (is(p, "dirt", "coarse_dirt", "rooted_dirt", "grass_block", "podzol",
                    "mycelium", "sand", "red_sand", "gravel", "clay", "clay_ball", "mud",
                    "packed_mud", "soul_sand", "soul_soil", "snowball", "snow_block",
                    "snow", "ice", "packed_ice", "blue_ice", "dirt_path", "moss_block",
                    "moss_carpet", "flint")) return DIRT;
            // Short plants such as tall_grass, fern and leaf_litter are filed as FLOWER, and
            // flower_pot was already claimed by DECO.
            if (p.contains("flower") || p.endsWith("_tulip")
                    || is(p, "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
                            "oxeye_daisy", "cornflower", "lily_of_the_valley", "sunflower",
                            "lilac", "rose_bush", "peony", "wither_rose", "torchflower",
                            "pitcher_plant", "pink_petals", "spore_blossom", "short_grass",
                            "tall_grass", "fern", "large_fern", "dead_bush", "open_eyeblossom",
                            "closed_eyeblossom", "cactus_flower", "wildflowers", "leaf_litter"))
                return FLOWER;
            // These crops come after FOOD, so edible crops such as sweet_berries have normally
            // gone to FOOD already.
            if (p.endsWith("_seeds")
                    || is(p, "wheat", "sugar_cane", "cactus", "pumpkin", "melon", "egg",
                            "brown_egg", "blue_egg", "bone_meal", "cocoa_beans", "nether_wart",
                            "hay_block", "kelp", "lily_pad", "vine", "sweet_berries",
                            "glow_berries", "carved_pumpkin", "composter", "seagrass",
                            "brown_mushroom", "red_mushroom")) return FARM;
            // mob drops
            if (is(p, "rotten_flesh", "bone", "string", "spider_eye", "gunpowder",
                    "ender_pearl", "ender_eye", "slime_ball", "blaze_rod", "leather",
                    "feather", "ink_sac", "glow_ink_sac", "phantom_membrane",
                    "ghast_tear", "magma_cream", "prismarine_shard", "prismarine_crystals",
                    "rabbit_hide", "rabbit_foot", "shulker_shell", "breeze_rod",
                    "armadillo_scute", "turtle_scute", "honeycomb", "goat_horn")
                    || p.endsWith("_skull") || p.endsWith("_head")
                    || p.endsWith("_spawn_egg")) return MOB;
            // Anything no earlier rule matches falls through to MISC, so every item maps to
            // exactly one category.
            return MISC;
        }

        /** Wood-group part: oak_slab, spruce_stairs, ... (prefix + part suffix). */
        private static boolean woodenPart(String p) {
            // Wood-type names match by prefix, so dark_oak_slab matches "dark_oak_" and not
            // "oak_". The suffixes then select shapes such as slabs, doors and signs.
            String[] woods = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak",
                    "mangrove", "cherry", "pale_oak", "crimson", "warped"};
            for (String w : woods)
                if (p.startsWith(w + "_") && endsAny(p, "_slab", "_stairs", "_fence",
                        "_fence_gate", "_door", "_trapdoor", "_button", "_pressure_plate",
                        "_sign", "_hanging_sign")) return true;
            return false;
        }

        /**
         * True as soon as any suffix matches, and false for an empty list.
         */
        private static boolean endsAny(String p, String... ends) {
            for (String e : ends) if (p.endsWith(e)) return true;
            return false;
        }

        /** True if the item path equals one of the names. */
        private static boolean is(String p, String... names) {
            // Exact string equality, so "sand" does not match "red_sand".
            for (String n : names) if (p.equals(n)) return true;
            return false;
        }
    }
}
