/*
 * Mirrors an open crafting, enchanting, anvil or smithing menu onto the block the player last
 * right-clicked, by running summon, data merge, tag and kill commands for item and text display
 * entities. A use-block hook records the clicked position, and an end-of-tick handler checks each
 * player's menu every other tick, keeping one View per player whose shown map records what each
 * display key holds. The display helpers compare the wanted content with that map and only on a
 * change retire the old entity and summon a new one. Scale-up and kill steps are queued in LATER
 * for later ticks.
 */
package com.lanvanix.skills.workstation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shows a workstation's contents ON THE BLOCK while its menu is open: the crafting grid and output,
 * the item and costs of an enchanting table, and the inputs and result of an anvil or smithing table,
 * all rendered as item/text displays sitting on or above the block.
 *
 * The displays are per-player, live only while the container is open, and every entity is named with
 * this server session so leftovers from an earlier session are discarded when they load.
 */
public final class Workstations {

    private Workstations() {}

    /**
     * Hex of the low 24 bits of the nano clock at class load; NAME plus this is the CustomName of
     * every display summoned in this run, which the load handler uses to tell current displays
     * from older ones.
     */
    private static final String SESSION = Long.toHexString(System.nanoTime() & 0xFFFFFFL);
    private static final String NAME = "zs_ws_";

    enum Kind { CRAFT, ENCHANT, ANVIL, SMITH }

    /**
     * Per-player state for one open workstation. tick replaces the whole View when position, kind
     * or level change, so these fields are never edited after creation.
     */
    private static final class View {
        UUID player;
        ServerLevel level;
        BlockPos pos;
        Kind kind;
        Direction facing;
        final Map<String, String> shown = new HashMap<>();    // slot key -> displayed item id (or text component)
        /**
         * Starting at -1 means the first update only records a count and never plays the craft
         * effect.
         */
        int gridCount = -1;                                   // last seen total stack count, to spot crafts
    }

    /** A deferred command, run once its tick is reached. */
    private record Later(long tick, ServerLevel level, String cmd) {}

    /** Block the player last right-clicked. */
    private static final Map<UUID, BlockPos> LAST_BLOCK = new HashMap<>();
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /**
     * Filled by summon and remove, drained at the start of every tick; each entry is removed as it
     * runs, so it fires once.
     */
    private static final List<Later> LATER = new ArrayList<>();

    public static void init() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only server players are recorded, and PASS lets the click go on to open the menu, so
            // the position is stored before the menu exists. immutable() keeps the stored key from
            // changing with the hit result.
            if (player instanceof ServerPlayer sp) LAST_BLOCK.put(sp.getUUID(), hit.getBlockPos().immutable());
            return InteractionResult.PASS;
        });

        // Close the view the moment someone logs off, so nothing frozen lingers for the next visitor.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            View v = VIEWS.remove(handler.getPlayer().getUUID());
            // clear only queues shrink and kill commands; they still run through LATER on later
            // ticks.
            if (v != null) clear(v);
        });

        // Crash/restore safety net: discard any leftover display from a previous session that has our name.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity.getCustomName() == null) return;
            String n = entity.getCustomName().getString();
            // Names with the NAME prefix but another session suffix are dropped as they load; this
            // run's displays carry NAME + SESSION and stay.
            if (n.startsWith(NAME) && !n.equals(NAME + SESSION)) entity.discard();
        });

        ServerTickEvents.END_SERVER_TICK.register(Workstations::tick);
    }

    private static void tick(MinecraftServer server) {
        long now = server.getTickCount();

        // Run due deferred commands.
        Iterator<Later> it = LATER.iterator();
        // Runs on every tick, including odd ones, which is when a scale-up queued during an
        // even-tick refresh comes due.
        while (it.hasNext()) {
            Later l = it.next();
            if (l.tick() <= now) { run(l.level(), l.cmd()); it.remove(); }
        }

        if (now % 2L != 0L) return;   // views refresh every other tick

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            AbstractContainerMenu menu = p.containerMenu;
            Kind kind = kindOf(menu);
            BlockPos pos = LAST_BLOCK.get(p.getUUID());
            View v = VIEWS.get(p.getUUID());
            ServerLevel level = p.level();

            // A view needs a recognised menu, a recorded click, the matching block still there and
            // the player within 10 blocks: 11 blocks away gives distSqr 121, not below 100, so the
            // view is cleared.
            boolean valid = kind != null && pos != null
                    && blockMatches(level.getBlockState(pos), kind)
                    && p.blockPosition().distSqr(pos) < 10.0 * 10.0;

            if (!valid) {
                if (v != null) { clear(v); VIEWS.remove(p.getUUID()); }
                continue;
            }

            // Another table, another menu kind or a level change retires the old displays first.
            // facing is sampled only here, so the layout does not turn while the menu stays open.
            if (v == null || !v.pos.equals(pos) || v.kind != kind || v.level != level) {
                if (v != null) clear(v);
                v = new View();
                v.player = p.getUUID(); v.level = level; v.pos = pos; v.kind = kind; v.facing = p.getDirection();
                VIEWS.put(p.getUUID(), v);
            }
            update(v, p, menu, now);
        }
    }

    /**
     * Any other menu gives null, which tick treats as no view.
     */
    private static Kind kindOf(AbstractContainerMenu m) {
        if (m instanceof CraftingMenu) return Kind.CRAFT;
        if (m instanceof EnchantmentMenu) return Kind.ENCHANT;
        if (m instanceof AnvilMenu) return Kind.ANVIL;
        if (m instanceof SmithingMenu) return Kind.SMITH;
        return null;
    }

    private static boolean blockMatches(BlockState st, Kind kind) {
        return switch (kind) {
            case CRAFT -> st.is(Blocks.CRAFTING_TABLE);
            case ENCHANT -> st.is(Blocks.ENCHANTING_TABLE);
            // Anvils match by block tag; each other kind matches one block.
            case ANVIL -> st.is(BlockTags.ANVIL);
            case SMITH -> st.is(Blocks.SMITHING_TABLE);
        };
    }

    // ---------------------------------------------------------------- live update

    private static void update(View v, ServerPlayer p, AbstractContainerMenu menu, long now) {
        // Positions start from the block centre; fx,fz point the way the player faced and rx,rz a
        // quarter turn from it. Facing north gives fx=0, fz=-1, so rx=1, rz=0 and sideways offsets
        // run along +x.
        double cx = v.pos.getX() + 0.5;
        double cz = v.pos.getZ() + 0.5;
        double top = v.pos.getY() + 1.0;     // flat items sit ON the block surface
        double fx = v.facing.getStepX(), fz = v.facing.getStepZ();   // the direction the player faces
        double rx = -fz, rz = fx;                                    // sideways

        // Player-facing yaw for readable flat items (they show on their upper face).
        float yaw = v.facing.toYRot();

        switch (v.kind) {
            case CRAFT -> {
                int count = 0;
                for (int i = 0; i < 9; i++) {
                    // Slot 0 holds the result, so the grid is slots 1 to 9; the summed count
                    // drives craft detection below.
                    ItemStack s = menu.getSlot(1 + i).getItem();
                    count += s.getCount();
                    // Slot 0 is row 0, column 0: it shifts 0.27 to the left along r and 0.27 along
                    // f, away from the player; slot 4 sits on the centre.
                    int row = i / 3, col = i % 3;
                    // Rows run across the player's view; the top row lies farthest from them.
                    double x = cx + (col - 1) * 0.27 * rx + (1 - row) * 0.27 * fx;
                    double z = cz + (col - 1) * 0.27 * rz + (1 - row) * 0.27 * fz;
                    flatItem(v, "g" + i, s, x, top + 0.02, z, yaw, 0.26f, now);
                }
                ItemStack result = menu.getSlot(0).getItem();
                floatingItem(v, "r", result, cx, top + 0.55, cz, 0.42f, now);
                // Crafting consumes grid items, so the total falls; any fall between refreshes
                // plays the effect. From 9 to 8 triggers it, from 8 to 9 does not.
                if (v.gridCount >= 0 && count < v.gridCount)
                    crafted(v, cx, top + 0.3, cz);
                v.gridCount = count;
                if (!result.isEmpty() && now % 10L == 0) {
                    v.level.sendParticles(ParticleTypes.END_ROD, cx, top + 0.6, cz, 2, 0.15, 0.15, 0.15, 0.01);
                }
            }
            case ENCHANT -> {
                EnchantmentMenu em = (EnchantmentMenu) menu;
                ItemStack item = em.getSlot(0).getItem();
                floatingItem(v, "i", item, cx, top + 0.55, cz, 0.45f, now);
                // The three offers: left, centre (higher), right, set back behind the item.
                double[][] spots = {{-0.85, 0.55}, {0.0, 1.05}, {0.85, 0.55}};
                for (int i = 0; i < 3; i++) {
                    // An empty item slot forces cost 0, hiding offers the menu still holds.
                    int cost = item.isEmpty() ? 0 : em.costs[i];
                    double x = cx + spots[i][0] * rx - 0.35 * fx;
                    double z = cz + spots[i][0] * rz - 0.35 * fz;
                    double y = top + spots[i][1];
                    // Passing null to text hides both the number and its runes.
                    if (cost <= 0) {
                        text(v, "c" + i, null, 0, 0, 0, 0, now);
                        text(v, "u" + i, null, 0, 0, 0, 0, now);
                    } else {
                        // Creative players can always afford an offer. The colour is part of the
                        // component string, so a change in affordability gives text a new value
                        // and it re-summons the display.
                        boolean can = p.experienceLevel >= cost || p.isCreative();
                        String num = "{text:\"" + cost + "\",color:\""
                                + (can ? "#FFB3E6" : "#8C8C8C") + "\",bold:true}";
                        // The cost is the big line; the runes below it are decoration.
                        text(v, "c" + i, num, x, y, z, 1.4f, now);
                        String runes = "{text:\"" + runes(v.pos, i, cost)
                                + "\",font:\"minecraft:alt\",color:\""
                                + (can ? "#C79BFF" : "#6E6E6E") + "\"}";
                        text(v, "u" + i, runes, x, y - 0.28, z, 0.7f, now);
                    }
                }
                if (!item.isEmpty() && now % 6L == 0) {
                    v.level.sendParticles(ParticleTypes.ENCHANT, cx, top + 0.9, cz, 6, 0.6, 0.4, 0.6, 0.3);
                }
            }
            case ANVIL -> {
                ItemStack in1 = menu.getSlot(0).getItem();
                ItemStack in2 = menu.getSlot(1).getItem();
                ItemStack out = menu.getSlot(2).getItem();
                flatItem(v, "a", in1, cx - 0.22 * rx, top + 0.02, cz - 0.22 * rz, yaw, 0.32f, now);
                flatItem(v, "b", in2, cx + 0.22 * rx, top + 0.02, cz + 0.22 * rz, yaw, 0.32f, now);
                floatingItem(v, "r", out, cx, top + 0.6, cz, 0.45f, now);
                // Using the anvil consumes inputs, so a drop in their sum plays the same effect as
                // crafting.
                int count = in1.getCount() + in2.getCount();
                if (v.gridCount >= 0 && count < v.gridCount)
                    crafted(v, cx, top + 0.3, cz);
                v.gridCount = count;
            }
            case SMITH -> {
                // Template, base and addition side by side across the table.
                for (int i = 0; i < 3; i++) {
                    // off is -0.28, 0 and 0.28 for slots 0, 1 and 2, so slot 1 sits in the centre.
                    double off = (i - 1) * 0.28;
                    flatItem(v, "s" + i, menu.getSlot(i).getItem(),
                            cx + off * rx, top + 0.02, cz + off * rz, yaw, 0.28f, now);
                }
                ItemStack todo = menu.getSlot(3).getItem();
                floatingItem(v, "r", todo, cx, top + 0.6, cz, 0.45f, now);
                int count = 0;
                for (int i = 0; i < 3; i++) count += menu.getSlot(i).getItem().getCount();
                if (v.gridCount >= 0 && count < v.gridCount)
                    crafted(v, cx, top + 0.3, cz);
                v.gridCount = count;
            }
        }
    }

    /** Deterministic rune text for an offer line, seeded by the table position, the line and its cost. */
    private static String runes(BlockPos pos, int line, int cost) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz";
        // Same table, line and cost always spell the same runes; a new cost changes them.
        long seed = pos.asLong() * 31L + line * 7L + cost;
        StringBuilder sb = new StringBuilder();
        // floorMod keeps the extra length in 0..3 even for a negative seed; remainder 2 gives
        // seven runes.
        int len = 5 + (int) Math.floorMod(seed, 4L);   // five to eight runes
        for (int k = 0; k < len; k++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;   // LCG step: stable, no RNG state
            // The unsigned shift keeps only the upper bits of each step, and floorMod by 26 picks
            // a letter.
            sb.append(alphabet.charAt((int) Math.floorMod(seed >>> 33, 26L)));
        }
        return sb.toString();
    }

    /** Puff, sparkle and pickup sound when inputs were consumed. */
    private static void crafted(View v, double x, double y, double z) {
        v.level.sendParticles(ParticleTypes.POOF, x, y, z, 8, 0.2, 0.1, 0.2, 0.02);
        v.level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y + 0.2, z, 6, 0.25, 0.2, 0.25, 0.0);
        // A null player sends the sound to everyone nearby, the user included.
        v.level.playSound(null, v.pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6f, 1.6f);
    }

    // ---------------------------------------------------------------- actuators

    /** Entity tag for a display - stable per player and key so we can add/remove cleanly. */
    private static String tag(View v, String key) { return "zsws_" + v.player.toString().substring(0, 8) + "_" + key; }

    /**
     * Empty stacks give the empty string, which equals the shown map's default, so an empty slot
     * with nothing displayed makes the helpers return at once.
     */
    private static String id(ItemStack s) { return s.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(s.getItem()).toString(); }

    /** A flat item laid on the block surface, readable from the player's side. */
    private static void flatItem(View v, String key, ItemStack s, double x, double y, double z,
                                 float yaw, float scale, long now) {
        String want = id(s);
        // An unchanged item keeps its entity; only a change shrinks the old one away and summons
        // anew.
        if (want.equals(v.shown.getOrDefault(key, ""))) return;
        remove(v, key, now);
        if (want.isEmpty()) return;
        // Recorded before summoning, so the next refresh sees the item as displayed.
        v.shown.put(key, want);
        // -90deg about X lays the item flat on the surface.
        String rot = "left_rotation:[-0.7071f,0f,0f,0.7071f]";
        // Rotation turns the entity half a turn from the player's facing yaw.
        summon(v, key, "item_display", x, y, z,
                "item:{id:\"" + want + "\",count:1},item_display:\"fixed\",Rotation:["
                        + f(yaw + 180f) + "f,0f],", rot, scale, now);
    }

    /** A floating item (the result) that turns to face the player. */
    private static void floatingItem(View v, String key, ItemStack s, double x, double y, double z,
                                     float scale, long now) {
        String want = id(s);
        if (want.equals(v.shown.getOrDefault(key, ""))) return;
        remove(v, key, now);
        if (want.isEmpty()) return;
        v.shown.put(key, want);
        // The vertical billboard turns the result toward the viewer, so no Rotation is set.
        summon(v, key, "item_display", x, y, z,
                "item:{id:\"" + want + "\",count:1},item_display:\"fixed\",billboard:\"vertical\",glow_color_override:16756735,",
                "left_rotation:[0f,0f,0f,1f]", scale, now);
    }

    /** A readable floating text. {@code component} is a text component in SNBT form, or null to hide it. */
    private static void text(View v, String key, String component, double x, double y, double z,
                             float scale, long now) {
        String want = component == null ? "" : component;
        if (want.equals(v.shown.getOrDefault(key, ""))) return;
        remove(v, key, now);
        if (want.isEmpty()) return;
        v.shown.put(key, want);
        // component goes in unquoted and must already be valid SNBT.
        summon(v, key, "text_display", x, y, z,
                "text:" + component + ",billboard:\"center\",background:0,shadow:1b,see_through:0b,",
                "left_rotation:[0f,0f,0f,1f]", scale, now);
    }

    /** Spawn tiny, then (next tick) interpolate up to full scale. */
    private static void summon(View v, String key, String type, double x, double y, double z,
                               String extra, String leftRot, float scale, long now) {
        String tag = tag(v, key);
        // One template, filled twice: 0.01 for the summon and the real scale for the queued merge.
        String tf = "transformation:{" + leftRot + ",right_rotation:[0f,0f,0f,1f],translation:[0f,0f,0f],scale:[%s,%s,%s]}";
        // The shared zsws tag plus the per-player, per-key tag that remove and the queued merge
        // select by.
        run(v.level, String.format(Locale.ROOT,
                "summon minecraft:%s %.4f %.4f %.4f {%s%s,CustomName:\"%s\",Tags:[\"zsws\",\"%s\"]}",
                type, x, y, z, extra,
                String.format(Locale.ROOT, tf, "0.01f", "0.01f", "0.01f"), NAME + SESSION, tag));
        String s = f(scale) + "f";
        // Queued a tick later because the entity exists only once the summon has run;
        // interpolation then grows it over 4 ticks.
        LATER.add(new Later(now + 1L, v.level,
                "data merge entity @e[tag=" + tag + ",limit=1] {"
                        + String.format(Locale.ROOT, tf, s, s, s) + ",start_interpolation:0,interpolation_duration:4}"));
    }

    private static void remove(View v, String key, long now) {
        // Keys never shown, or already removed, do nothing, so clear and the helpers can call this
        // freely.
        if (v.shown.remove(key) == null) return;
        String tag = tag(v, key);
        run(v.level, "data merge entity @e[tag=" + tag + ",limit=1] {transformation:{"
                + "left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,0f,0f],"
                + "scale:[0.01f,0.01f,0.01f]},start_interpolation:0,interpolation_duration:3}");
        // Move the shrinking display to a unique tag so a new display under the same key survives the kill.
        String gone = tag + "_x" + now;
        run(v.level, "tag @e[tag=" + tag + "] add " + gone);
        run(v.level, "tag @e[tag=" + gone + "] remove " + tag);
        // Due 4 ticks later, after the 3-tick shrink, and aimed only at the retagged entity.
        LATER.add(new Later(now + 4L, v.level, "kill @e[tag=" + gone + "]"));
    }

    private static void clear(View v) {
        long now = v.level.getServer().getTickCount();
        // The keys are copied because remove deletes from shown during the loop.
        for (String key : new ArrayList<>(v.shown.keySet())) remove(v, key, now);
    }

    private static void run(ServerLevel level, String cmd) {
        MinecraftServer s = level.getServer();
        // Runs from the server's own source in the view's level with feedback suppressed.
        s.getCommands().performPrefixedCommand(s.createCommandSourceStack()
                .withLevel(level).withSuppressedOutput(), cmd);
    }

    /**
     * Locale.ROOT keeps a dot as decimal separator, so 0.26f always becomes 0.260 in commands.
     */
    private static String f(float v) { return String.format(Locale.ROOT, "%.3f", v); }
}
